/*
 * A horizontal LinearLayout that always reports a 40dp height and a 200dp width unless the parent
 * fixes the width exactly. After measuring, it also sets a public "expandable" field on its layout
 * params when that class has one.
 */
package seltalin.com.main;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class ActionBarControls extends LinearLayout
{
	public ActionBarControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		float scale = getResources().getDisplayMetrics().density;
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// At density 1.5, a non-exact width spec gives 300 px; the height is always 60 px.
		if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
			width = (int)(200.0f * scale);

		int height = (int)(scale * 40.0f);

		setMeasuredDimension(width, height);

		ViewGroup.LayoutParams params = getLayoutParams();

		// "expandable" only exists on some LayoutParams classes, so set it reflectively
		try {
			Field field = params.getClass().getField("expandable");
			field.set(params, true);
		} catch (Exception e) {
			Log.d("My Music Box", "Failed to set controls expandable", e);
		}
	}

	
}
