/*
 * Checks the recipe arithmetic directly on Recipe and Constants, without any screen. It covers IBU
 * by three formulas, gravity, alcohol and colour, and strike, infusion and sparge water in
 * standard and metric units. It also covers the step lists each mash and sparge method builds and
 * the round trip of a unit toggle. Each recipe starts from paleAle, so the expected numbers can be
 * worked by hand from one grain bill.
 */
package com.syvovia.brewassist2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The brewing rules the recipe screens rest on, worked out by hand. */
@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {
	private final Constants constants = new Constants();

	/** 10 lb of pale malt (1.036, 2 L) in 5 gal at 75 %, boiled in 6 gal. */
	private Recipe paleAle() {
		Recipe recipe = new Recipe(RuntimeEnvironment.getApplication());
		// 160 oz is 10 lb; at 75 % efficiency and 36 points a pound this gives 270 points, 1.054
		// in 5 gal.
		recipe.addGrain(new Recipe_Grain("Pale Malt (2 Row) US", "Grain", 1.036, 160, 2, 79));
		return recipe;
	}

	private int ibuOfOneOunceCascade(String formula) {
		Recipe recipe = paleAle();
		recipe.setRecipeIbuMethod(formula);
		recipe.addHop(new Recipe_Hop("Cascade", 5.5, 60, 1.0, "Pellet", "Boil"));
		return recipe.getRecipeIBU();
	}

	/**
	 * The grain alone gives 1.054, so the Rager gravity factor is 1 + (1.054 - 1.050) / 0.2 =
	 * 1.02. The hop then works out to 24.2, read as 24, and Tinseth's product comes to 20.2, read
	 * as 20.
	 */
	@Test
	public void ibuFormulas() {
		// Rager: 1 * 0.30 * 0.055 * 7489 / (5 * 1.02)
		assertEquals(24, ibuOfOneOunceCascade("Rager"));
		// Tinseth: 82.39 mg/L * 1.0156 * 0.2191 * 1.1
		assertEquals(20, ibuOfOneOunceCascade("Tinseth"));
		// Garetz: 22 % utilisation, concentration 5/6, iterated hop-rate factor
		assertEquals(17, ibuOfOneOunceCascade("Garetz"));
		// A hop used in the primary adds no bitterness at all.
		Recipe recipe = paleAle();
		recipe.addHop(new Recipe_Hop("Cascade", 5.5, 60, 1.0, "Pellet", "Primary"));
		assertEquals(0, recipe.getRecipeIBU());
	}

	@Test
	public void gravityAlcoholAndColour() {
		Recipe recipe = paleAle();
		// extract counts at full strength: (10 * 36 * 0.75 + 44) / 5 points
		recipe.addGrain(new Recipe_Grain("Light Dry Extract", "Dry Extract", 1.044, 16, 8, 95));
		// 270 points from the grain and 44 from the pound of extract give 314 / 5 = 62.8.
		assertEquals(1.0628, recipe.getRecipeOG(), 1e-4);
		recipe.CalcABV();
		// With no yeast in the recipe, the ABV stays 0.
		assertEquals(0, recipe.getRecipeABV(), 1e-9);
		recipe.addYeast(new Recipe_Yeast("Safale US-05", 77.0, "Medium", "Ale", "Dry", 59, 75));
		recipe.CalcABV();
		// 77 % attenuation leaves 23 % of 62.8 points, 14.444, and (1.0628 - 1.01444) × 131.25
		// gives 6.347 %.
		assertEquals(1.01444, recipe.getRecipeFG(), 1e-5);
		assertEquals(6.347, recipe.getRecipeABV(), 1e-3);
		// MCU = (2 * 10 + 8 * 1) / 5 = 5.6, Morey: 1.4922 * 5.6^0.6859
		recipe.CalcSRM();
		// 5.6^0.6859 is about 3.26; times 1.4922 that gives 4.87, which becomes 5.
		assertEquals(5, recipe.getRecipeSRM());
	}

	@Test
	public void strikeAndSpargeWater() {
		// Standard inputs are 72 F grain, a 155 F rest and 1.5 qt/lb. The metric call below
		// repeats them converted, so both strike temperatures must agree.
		assertEquals(168.62, constants.calcWaterTempToHitTarget(72, 155, 1.5, 3, "standard"), 0.01);
		// the same mash in metric: 22.2 C grain, 68.3 C rest, 3.13 L/kg
		assertEquals(constants.toCelcius(168.62), constants.calcWaterTempToHitTarget(
				constants.toCelcius(72), constants.toCelcius(155), 1.5 * Constants.GalToL / 4 / Constants.LbsToKg, 3, "metric"), 0.1);
		// boiling water to raise 10 lb in 3.75 gal from 155 to 168 F
		assertEquals(1.25, constants.calcWaterAmountBoilToHitTarget(155, 168, 3.75, 160, "standard"), 0.001);
		// In metric the volume goes in as litres and the grain weight in grams: 160 oz becomes 160
		// × LbsToKg × 1000 / 16, about 4536 g.
		assertEquals(1.25 * Constants.GalToL, constants.calcWaterAmountBoilToHitTarget(constants.toCelcius(155),
				constants.toCelcius(168), 3.75 * Constants.GalToL, 160 * Constants.LbsToKg * 1000 / 16, "metric"), 0.01);

		Recipe recipe = paleAle();
		recipe.setupMashSteps();
		Recipe_Mash_Step rest = recipe.AllMashSteps.get(0);
		// 10 lb at 1.5 qt/lb is 15 qt, or 3.75 gal, at the strike temperature worked out above.
		assertEquals(3.75, rest.mInfuseAmount, 1e-9);
		assertEquals(168.62, rest.mWaterTemp, 0.01);
		recipe.setSpargeMethod("Fly");
		recipe.setupSpargeSteps();
		// 6 gal boil less 3.75 gal mash water plus 1.5 gal absorbed
		assertEquals(3.75, recipe.AllSpargeSteps.get(0).mInfuseAmount, 1e-9);
		// boiling water run through the grain bed to hold it at 170 F
		assertEquals(170, recipe.AllSpargeSteps.get(0).mStepTemp, 1e-9);
		assertEquals(212, recipe.AllSpargeSteps.get(0).mWaterTemp, 1e-9);

		recipe.setMashMethod("Double Infusion");
		recipe.setupMashSteps();
		// the first infusion always follows the recipe's initial grist ratio
		assertEquals(3.75, recipe.AllMashSteps.get(0).mInfuseAmount, 1e-9);
		// Double Infusion builds a 122 F rest followed by the 155 F rest.
		assertEquals(122, recipe.AllMashSteps.get(0).mStepTemp, 1e-9);
		assertEquals(155, recipe.AllMashSteps.get(1).mStepTemp, 1e-9);
		String[][] stepsByMethod = {{"Single Decoction", "Protein Rest", "Saccharification"},
				{"Double Decoction", "Protein Rest", "Saccharification", "Mash Out"},
				{"Triple Decoction", "Acid Rest", "Protein Rest", "Saccharification", "Mash Out"}};
		// Each row lists a method and then its step names in order, so the step count is the row
		// length less one.
		for (String[] method : stepsByMethod) {
			recipe.setMashMethod(method[0]);
			recipe.setupMashSteps();
			assertEquals(method.length - 1, recipe.AllMashSteps.size());
			for (int i = 1; i < method.length; i++) {
				assertEquals(method[i], recipe.AllMashSteps.get(i - 1).mName);
			}
		}
		// the decocted Saccharification rest keeps the Protein Rest infusion's ratio
		assertEquals(recipe.AllMashSteps.get(1).mGristRatio, recipe.AllMashSteps.get(2).mGristRatio, 1e-9);
		recipe.setSpargeMethod("Batch");
		recipe.setupSpargeSteps();
		assertEquals(2, recipe.AllSpargeSteps.size());
		double spargeTotal = recipe.AllSpargeSteps.get(0).mInfuseAmount + recipe.AllSpargeSteps.get(1).mInfuseAmount;
		// Batch sparging splits the water into two steps whose sum still equals the boil volume
		// less the mash runoff.
		assertEquals(recipe.getRecipeBoilVolume() - recipe.mashRunoffVolume(), spargeTotal, 1e-9);
	}

	@Test
	public void unitToggleConvertsEveryAmount() {
		Recipe recipe = paleAle();
		recipe.addHop(new Recipe_Hop("Cascade", 5.5, 60, 1.0, "Pellet", "Boil"));
		recipe.addYeast(new Recipe_Yeast("Safale US-05", 77.0, "Medium", "Ale", "Dry", 64, 72));
		recipe.addMisc(new Recipe_Misc("Gypsum", "Mash", 2, "tsp.", 60, "Min", "Water Agent"));
		// The toggle returns the new unit name and converts every ingredient in place.
		assertEquals("Metric", recipe.toggleRecipeMeasurementUnit());
		// 5 gal is 18.927 L, 160 oz of grain is 4535.92 g, 1 oz of hops is 28.35 g, and 64 F is
		// about 17.8 C, held as 18.
		assertEquals(18.927, recipe.getRecipeTargetVolume(), 1e-3);
		assertEquals(4535.92, recipe.AllGrains.get(0).Amount, 0.01);
		assertEquals(28.35, recipe.AllHops.get(0).Amount, 0.01);
		assertEquals(18, recipe.AllYeasts.get(0).Min_Temperature);
		// 2 tsp become 9.858 mL, and on the way back 1/3 fl. oz., since six teaspoons make a fluid
		// ounce.
		assertEquals("mL", recipe.AllMiscs.get(0).AmountUnit);
		assertEquals(9.858, recipe.AllMiscs.get(0).Amount, 1e-3);
		assertEquals("Standard", recipe.toggleRecipeMeasurementUnit());
		// Converting back restores the volume, the grain weight and both yeast temperatures to
		// their first values.
		assertEquals(5, recipe.getRecipeTargetVolume(), 1e-9);
		assertEquals(160, recipe.AllGrains.get(0).Amount, 1e-9);
		assertEquals(64, recipe.AllYeasts.get(0).Min_Temperature);
		assertEquals(72, recipe.AllYeasts.get(0).Max_Temperature);
		assertEquals("fl. oz.", recipe.AllMiscs.get(0).AmountUnit);
		assertEquals(1.0 / 3, recipe.AllMiscs.get(0).Amount, 1e-4);
	}
}
