package seltalin.com.mp3online;

public interface AudioFocusCallback {
    void onFocusGained();
    /**
     * b is true when the loss allows ducking, as AudioFocusHelper passes it.
     */
    void onFocusLost(boolean b);
}
