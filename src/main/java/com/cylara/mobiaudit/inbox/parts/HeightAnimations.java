/*
 * Animates a view's height between zero and its natural height by writing layoutParams.height on
 * every animation frame and calling requestLayout so that the parent lays it out again. Both
 * animations share one cubic ease curve and a duration of one millisecond per dp of measured
 * height. Both start at once on the view and are returned to the caller. Collapse ends by hiding
 * the view with GONE. Expand ends on WRAP_CONTENT.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.core.view.animation.PathInterpolatorCompat;

public class HeightAnimations {
	
	static Interpolator interpolator = PathInterpolatorCompat.create(0.77f,0f,0.175f,1);

	// end the animation with height == 0 and remove from the layout
	// i. e. "collapsing"
	public static Animation collapse(final View view) {
		// The height is captured once, when collapse is called. Each frame scales it by the
		// interpolated progress: for example, 200 px at progress 0.25 gives 200 - 50 = 150 px.
		final int startHeight = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float timePassed,
					Transformation transformation) {
				if (timePassed == 1) {
					// On the last frame the view is hidden instead of being set to height 0. Its
					// layout height keeps whatever value an earlier frame wrote.
					view.setVisibility(View.GONE);
				} else {
					ViewGroup.LayoutParams layoutParameters = view
							.getLayoutParams();
					int heightToConsider = startHeight
							- (int) (startHeight * timePassed);
					layoutParameters.height = heightToConsider;
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setInterpolator(interpolator);
		animation.setDuration(heightDuration(view));
		view.startAnimation(animation);
		return animation;
	}

	private static int heightDuration(View view) {
		// return 1 second for 1000dp height
		float dpHeight = view.getMeasuredHeight()
				/ view.getContext().getResources().getDisplayMetrics().density;
		// Example: 300 px at density 2.0 is 150 dp, so the animation lasts 150 ms. A view with
		// zero measured height gets a zero duration.
		return (int) (dpHeight);
	}

	// end with height == wrap height
	// i. e. "expanding"
	public static Animation expand(final View view) {
		// The view is measured at the parent's current width with unbounded height to find its
		// natural height before it is shown. The parent must therefore already be laid out and
		// must be a View.
		view.measure(View.MeasureSpec.makeMeasureSpec(
				((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int startHeight = view.getMeasuredHeight();
		// The view becomes visible at 1 px tall, so the first frames grow it from almost nothing.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float timePassed,
					Transformation transformation) {
				// The last frame switches to WRAP_CONTENT instead of keeping the measured pixel
				// value, so later content changes can still resize the view.
				view.getLayoutParams().height = timePassed == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (startHeight * timePassed);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setInterpolator(interpolator);
		animation.setDuration(heightDuration(view));

		view.startAnimation(animation);
		return animation;
	}
}
