package com.garrotro;

/**
 * Category page like FruitActivity, with the tabs of parent category 970.
 */
public class VegetablesActivity extends FruitActivity {

	@Override
	protected String fatherId() {
		return "970";
	}
}
