/*
 * Builds a dropdown of tappable entries. The constructor inflates the popup layout and creates the
 * window. addAction appends one TextView per ActionItem to the entries row, and showAt opens the
 * window against an anchor using the gravity last set by setDirection. Each entry's click handler
 * captures its position and id when it is added and reads the listener that is current at tap
 * time. It then dismisses the window, which fires any dismiss listener.
 */
package seltalin.com.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import seltalin.com.vn.R;

/**
 * A row of actions shown in a PopupWindow under the tapped view, one entry (icon and title) per
 * added ActionItem. Tapping an entry calls the listener, then dismisses the popup.
 */
public class ActionPopup {

	public interface ActionPopupListener {
		/**
		 * @param position index of the entry in the order the items were added
		 * @param actionId id of the ActionItem of that entry
		 */
		void onAction(ActionPopup source, int position, int actionId);
	}

	private final LayoutInflater inflater;
	private final PopupWindow window;
	private final LinearLayout entries;
	private ActionPopupListener listener;
	/**
	 * Gravity the popup is lined up with against its anchor on the next showAt.
	 */
	private int direction = Gravity.TOP | Gravity.START;

	public ActionPopup(Context context) {
		inflater = LayoutInflater.from(context);
		View content = inflater.inflate(R.layout.action_popup, null);
		entries = (LinearLayout) content.findViewById(R.id.action_popup_entries);
		// The last argument, true, makes the window focusable, so it takes key input such as Back
		// while open.
		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a tap outside the popup dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addAction(ActionItem item) {
		// The child count before the add gives a zero-based position: the third item added gets 2.
		// This holds because this class only ever appends entries.
		final int position = entries.getChildCount();
		final int actionId = item.actionId;
		TextView entry = (TextView) inflater.inflate(R.layout.action_popup_entry, entries, false);
		entry.setText(item.title);
		entry.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so setActionListener may be called before or
				// after addAction. With no listener set, a tap only dismisses the popup.
				if (listener != null) {
					listener.onAction(ActionPopup.this, position, actionId);
				}
				window.dismiss();
			}
		});
		entries.addView(entry);
	}

	public void setActionListener(ActionPopupListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
		window.setOnDismissListener(dismissListener);
	}

	/**
	 * Shows the popup just below anchor, or above it when there is no room below.
	 */
	public void showAt(View anchor) {
		// direction picks which edge of the anchor the popup lines up with; for example,
		// Gravity.END lines up their end edges.
		window.showAsDropDown(anchor, 0, 0, direction);
	}

	/**
	 * Sets the Gravity the popup is lined up with against its anchor from the next showAt on.
	 */
	public void setDirection(int gravity) {
		direction = gravity;
	}
}
