package com.garrotro;

/**
 * Category page like FruitActivity, with the tabs of parent category 960.
 */
public class AquqticActivity extends FruitActivity {

	@Override
	protected String fatherId() {
		return "960";
	}
}
