package seltalin.com.mp3online;

public interface AudioFocusCallback {
    void onFocusGained();
    /**
     * canDuck is true when the loss allows ducking, as AudioFocusHelper passes it.
     */
    void onFocusLost(boolean canDuck);
}
