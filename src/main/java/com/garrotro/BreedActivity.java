package com.garrotro;

/**
 * Category page like FruitActivity, with the tabs of parent category 905.
 */
public class BreedActivity extends FruitActivity {

	@Override
	protected String fatherId() {
		return "905";
	}
}
