/*
 * Eases progress as one minus a decaying cosine: starts at 0, overshoots, settles near 1.
 */
package com.belvomex.freecell;

import android.view.animation.Interpolator;

class DampedCosineInterpolator implements Interpolator{
	double decay = 0.3;
	double frequency = 5.0;

	@Override
	public float getInterpolation(float input) {
		return (float)(-Math.exp(-input/decay) * Math.cos(frequency * input) + 1.0);
	}
}
