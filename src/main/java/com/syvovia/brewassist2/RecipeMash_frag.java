/*
 * Shows one recipe's mash and sparge settings, lists its mash and sparge steps as stacked rows,
 * and opens editor activities to add, change or delete steps. A host RecipeView_frag passes the
 * recipe in through initMashDisplay or recipeUpdated. UpdateMashDisplay then draws the summary
 * fields, and updateMashSteps and updateSpargeSteps rebuild the rows from the recipe's step lists.
 * Results from the editors come back through onActivityResult, which changes curRecipe and
 * redraws. All display methods share curRecipe and mashView, so a recipe must be set and the view
 * inflated before any of them runs. A mashOwned flag tracks a purchasable mash tab and is set by
 * billing listeners.
 */
package com.syvovia.brewassist2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvovia.billing.IabHelper;
import com.syvovia.billing.IabResult;
import com.syvovia.billing.Inventory;
import com.syvovia.billing.Purchase;

import java.text.NumberFormat;
import java.util.Map;

/**
 * Kept across activity recreation by setRetainInstance, so the recipe reference and the ownership
 * flag survive rotation while the views are rebuilt.
 */
public class RecipeMash_frag extends SherlockFragment {
	private static final String TAG = "BrewObserver";
	/**
	 * Root view inflated in onCreateView; every widget lookup here goes through it, so display
	 * methods need onCreateView to have run first.
	 */
	private View mashView = null;
	/**
	 * Null until initMashDisplay or recipeUpdated sets it; almost every method and click listener
	 * dereferences it.
	 */
	private Recipe curRecipe = null;
	private Boolean mashOwned = false;
	/**
	 * Host state recorded by switchToMash and returned by getPreviousState; defaults to the recipe
	 * edit state.
	 */
	private int mCallingState = RecipeView_frag.STATE_RECIPE_EDIT;
	private Boolean mIsUpdated = false;
    private Context ctx;
    private Constants constants;
    /**
     * Kept from onCreateView so the row builders can inflate step layouts later, outside that
     * callback.
     */
    private LayoutInflater inflate;
    private Handler mHandler;
    InAppAmazonObserver buttonClickerObserver;
    public Map<String, String> requestIds;

    
    private String amazonUser;
    
	/**
	 * Product id looked up in the inventory and checked against completed purchases.
	 */
	static final String SKU_MASH_TAB = "mash_tab";

	// Request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Billing
	IabHelper mHelper = null;

	// Listeners
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				// A failed query returns here and leaves mashOwned at its previous value.
				return;
			}
			Log.d(TAG, "Query inventory was successful.");

			// Do we have the mash tab?
			Purchase mashTabPurchase = inventory.getPurchase(SKU_MASH_TAB);
			// Any purchase record for SKU_MASH_TAB counts as owned; its absence sets the flag back
			// to false.
			if(mashTabPurchase != null){
				owned();
			} else {
				notOwned();
			}
		}
	};
	/**
	 * Null until setupGoogleIabListener assigns it, so that must run before a purchase flow is
	 * launched with it.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    
	// Dialog IDs
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    
    
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps curRecipe across rotation, but ctx still points at the old
		// activity until onCreateView refreshes it.
		setRetainInstance(true);
	    ctx = this.getActivity();
	    constants = new Constants();
		// Ownership starts true, so onStart reports owned unless a billing listener has since
		// called notOwned.
		owned();

    	
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        inflate = inflater;
        // A retained fragment gets a new activity after rotation.
        ctx = this.getActivity();
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mashView = inflater.inflate(R.layout.recipe_mash, container, false);
		Constants.displayAd(mashView);
	    RelativeLayout house_ad = (RelativeLayout)mashView.findViewById(R.id.house_ad);
	    house_ad.setOnClickListener(new android.view.View.OnClickListener() {
	        public void onClick(View v) {
	            // Go to the market so they can learn more about the house advert
	        	Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( Constants.MARKET_URL ) );
	        	// Opens Constants.MARKET_URL with whatever activity handles a VIEW intent for that
	        	// URI.
	        	startActivity(browse);
	        }
	    });
		// Every editor is started with request code 1, so onActivityResult tells results apart by
		// the "Type" extra, not by the request code.
		Button btnAddMashStep = (Button) mashView.findViewById(R.id.mash_btn_add_step);
		btnAddMashStep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent addMashIntent = new Intent(RecipeMash_frag.this.getActivity(), AddMashStep.class);
				// The unit system is sent as the string "Metric" or "Standard", taken from
				// isMetric.
				if (curRecipe.isMetric()){
                    addMashIntent.putExtra("Units", "Metric");
                } else {
                    addMashIntent.putExtra("Units", "Standard");
                }
				addMashIntent.putParcelableArrayListExtra("AllMashSteps", curRecipe.AllMashSteps);
				addMashIntent.putExtra("GrainWeight", curRecipe.getGrainTotalWeight());
				addMashIntent.putExtra("GrainTemp", curRecipe.getGrainTemp());
				addMashIntent.putExtra("InitialGrist", curRecipe.getInitialGrist());
				addMashIntent.putExtra("ThermalLoss", curRecipe.getThermalLoss());
				startActivityForResult(addMashIntent, 1);
				
			}
		});
		
		Button btnAddSpargeStep = (Button) mashView.findViewById(R.id.sparge_btn_add_step);
		btnAddSpargeStep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent addSpargeIntent = new Intent(RecipeMash_frag.this.getActivity(), AddSpargeStep.class);
				addSpargeIntent.putExtra("Method", curRecipe.getSpargeMethod());
				if (curRecipe.isMetric()){
                    addSpargeIntent.putExtra("Units", "Metric");
                } else {
                    addSpargeIntent.putExtra("Units", "Standard");
                }
				addSpargeIntent.putParcelableArrayListExtra("AllSpargeSteps", curRecipe.AllSpargeSteps);
				// The final mash temperature is read from the last mash step, so this needs at
				// least one mash step; with an empty list get(-1) throws
				// IndexOutOfBoundsException.
				addSpargeIntent.putExtra("FinalMashTemp", curRecipe.AllMashSteps.get(curRecipe.AllMashSteps.size() -1).mStepTemp);
				addSpargeIntent.putExtra("GrainWeight", curRecipe.getGrainTotalWeight());
				addSpargeIntent.putExtra("MashRunoff", curRecipe.mashRunoffVolume());
				addSpargeIntent.putExtra("ThermalLoss", curRecipe.getThermalLoss());
				startActivityForResult(addSpargeIntent, 1);
				
			}
		});
        FragmentManager frgManager = getFragmentManager();
        // Looked up once when the view is built and captured by the button listeners below, so
        // every click goes to the host found at this moment.
        final RecipeView_frag recipeView = (RecipeView_frag)frgManager.findFragmentById(R.id.tutview_fragment);
		
		Button btnEditRecipe = (Button) mashView.findViewById(R.id.edit_btn_mash);
		btnEditRecipe.setText("Edit Ingredients");
		btnEditRecipe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // Pushes the current recipe back to the host before switching it to the edit
	            // state, so the host edits this fragment's version of the recipe.
	            recipeView.recipeUpdated(curRecipe);
	            recipeView.StateUpdated(RecipeView_frag.STATE_RECIPE_EDIT);
			}
		});
		
		Button btnSave = (Button) mashView.findViewById(R.id.edit_btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The host saves and returns a message, which is shown as a short toast.
				String saveResult = recipeView.save();
				Toast t = Toast.makeText(RecipeMash_frag.this.getActivity(), saveResult, Toast.LENGTH_SHORT);
                t.show();
				
			}
		});
		
		Button btnSaveAs = (Button) mashView.findViewById(R.id.edit_btn_save_as);
		btnSaveAs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recipeView.saveAs();
			}
		});
		
		Button btnBrew = (Button) mashView.findViewById(R.id.edit_btn_brew);
		btnBrew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				recipeView.askSave(0);
			}
		});
		return mashView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    // Only RESULT_OK is handled; a cancelled editor leaves the recipe and its isUpdated flag
	    // unchanged.
	    if (resultCode == Activity.RESULT_OK) {
	    	// Marked before branching, so any accepted result flags the recipe as changed, even an
	    	// unrecognised Type.
	    	curRecipe.isUpdated = true;
	        Bundle extraData = data.getExtras();
	        // The editor must put a "Type" string; without it getString returns null and
	        // equalsIgnoreCase throws NullPointerException.
	        if (extraData.getString("Type").equalsIgnoreCase("MashStep")){
		        // Retrieved the Mash Step object from the Intent 
		        Recipe_Mash_Step curMashStep = extraData.getParcelable("mashStep");
		        // Delete is checked before Edit, so a result carrying both flags deletes the step.
		        if (extraData.getBoolean("Delete", false) == true){
		        	// Delete the step
		        	int stepId = curRecipe.getMashStepByViewId(curMashStep.viewId);
		        	curRecipe.removeMashStep(stepId);
		            recipeUpdated(curRecipe);
		            
		        } else if (extraData.getBoolean("Edit", false) == true) {
		        	int stepId = curRecipe.getMashStepByViewId(curMashStep.viewId);
		        	// An edit removes the old entry and inserts the returned one through
		        	// reorderMashSteps, so the edited step's position comes from that method.
		        	curRecipe.removeMashStep(stepId);
		        	curRecipe.reorderMashSteps(curMashStep);
		        	recipeUpdated(curRecipe);
		        } else {
		        	// Save Mash Step to recipe object
		        	curRecipe.reorderMashSteps(curMashStep);
		        	recipeUpdated(curRecipe);
		        }
		        
		        // Update the sparge steps
		        curRecipe.updateAllSpargeSteps(curRecipe.mashRunoffVolume(), curRecipe.getRecipeBoilVolume(), -1);
	        } else if (extraData.getString("Type").equalsIgnoreCase("SpargeStep")){
	        	// Retrieve the Sparge Step object from the intent
	        	Recipe_Sparge_Step curSpargeStep = extraData.getParcelable("spargeStep");
	        	if (extraData.getBoolean("Delete", false) == true){
	        		int stepId = curRecipe.getSpargeStepByViewId(curSpargeStep.viewId);
	        		// The row is removed while the step is still in AllSpargeSteps, because
	        		// removeSpargeStepView reads the neighbouring steps by stepId;
	        		// updateSpargeSteps then rebuilds every row anyway.
	        		removeSpargeStepView(stepId, curSpargeStep.viewId);
	        		curRecipe.removeSpargeStep(stepId);
	        		updateSpargeSteps();
	        	} else if (extraData.getBoolean("Edit", false) == true){
		        	int stepId = curRecipe.getSpargeStepByViewId(curSpargeStep.viewId);
		        	curRecipe.removeSpargeStep(stepId);
		        	curRecipe.reorderSpargeSteps(curSpargeStep);
		        	updateSpargeSteps();
		        } else {
		        	curRecipe.reorderSpargeSteps(curSpargeStep);
		        	updateSpargeSteps();
		        }	        	
	        } else if (extraData.getString("Type").equalsIgnoreCase("MethodChange")){
	        	// Clear mash steps
	        	if (extraData.getBoolean("MashChanged", false)){
	        		clearMashSteps();
	        		curRecipe.setupMashSteps();
	        	}
	        	// Clear sparge steps
	        	if (extraData.getBoolean("SpargeChanged", false)){
	        		clearSpargeSteps();
	        		curRecipe.setupSpargeSteps();
	        	}
	        	// Update with steps based on new methods
	        	recipeUpdated(curRecipe);	        	
	        }
	        // Runs after every branch, so the total mash length and the summary fields always
	        // match the lists as they now stand.
	        curRecipe.updateMashLength();
	        UpdateMashDisplay();
	    }
	}


	@Override
	public void onStart() {
		super.onStart();
        // Re-applies the current flag through owned or notOwned; the value does not change here.
        if(checkIfMashOwned()){
        	owned();
        } else {
        	notOwned();
        }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			// Any exception from dispose is swallowed so that destruction continues, and the
			// reference is cleared so a later call skips disposal.
			try{
				mHelper.dispose();
			} catch (Exception e) {
				// Do nothing
			}
		mHelper = null;
		}
	}
	
	/**
	 * Redraws only the summary fields; the step rows are rebuilt only through recipeUpdated.
	 */
	public void initMashDisplay(Recipe initRecipe){
		curRecipe = initRecipe;
		UpdateMashDisplay();
	}
	
	/**
	 * The formats come from Constants and depend on the unit string. The suffixes are chosen by a
	 * case-insensitive match with "metric", and any other value shows gallons and degrees F.
	 */
	public void UpdateMashDisplay(){
		String volUnits, tempUnits, gristUnits, absorbUnits;
		
		NumberFormat tempFormat = constants.getTempFormat(curRecipe.getMeasurementUnit());
		NumberFormat volFormat = constants.getVolumeFormat(curRecipe.getMeasurementUnit());
		NumberFormat absorbFormat = constants.getAbsorbtionFormat(curRecipe.getMeasurementUnit());
		NumberFormat gristFormat = constants.getGristFormat(curRecipe.getMeasurementUnit());
		NumberFormat efficiencyFormat = constants.getEfficiencyFormat(curRecipe.getMeasurementUnit());

        
    	if (curRecipe.getMeasurementUnit().equalsIgnoreCase("metric")){
            volUnits = " " + getResources().getString(R.string.abrev_liters);
            tempUnits = " " + getResources().getString(R.string.deg_c);
            gristUnits = " " + getResources().getString(R.string.grist_ratio_metric);
            absorbUnits = " " + getResources().getString(R.string.absorbtion_rate_metric);
        } else {
            volUnits = " " + getResources().getString(R.string.abrev_gallons);
            tempUnits = " " + getResources().getString(R.string.deg_f);
            gristUnits = " " + getResources().getString(R.string.grist_ratio_standard);
            absorbUnits = " " + getResources().getString(R.string.absorbtion_rate_standard);
        }
        
		TextView txtMashRecipeName = (TextView) mashView.findViewById(R.id.txtMashRecipeName);
		txtMashRecipeName.setText(curRecipe.getRecipeName());
		
		TextView txtBoilVolume = (TextView) mashView.findViewById(R.id.recipe_BoilVolume);
		txtBoilVolume.setText(volFormat.format(curRecipe.getRecipeBoilVolume()) + volUnits);
		
		TextView txtMashMethod = (TextView) mashView
				.findViewById(R.id.recipe_mash_method);
		txtMashMethod.setText(curRecipe.getMashMethod());
		
		TextView txtGrainTemp = (TextView) mashView.findViewById(R.id.recipe_mash_grain_temp);
		txtGrainTemp.setText(tempFormat.format(curRecipe.getGrainTemp())+ tempUnits); 
		
		TextView txtAbsorbtion = (TextView) mashView.findViewById(R.id.recipe_mash_absorbtion_rate);
		txtAbsorbtion.setText(absorbFormat.format(curRecipe.getAbsorptionRate()) + absorbUnits);
		
		TextView txtEfficiency = (TextView) mashView.findViewById(R.id.recipe_MashEff);
		// Efficiency has "%" appended with no space, unlike the unit suffixes, which each begin
		// with a space.
		txtEfficiency.setText(efficiencyFormat.format(curRecipe.getRecipeMashEfficiency()) + "%");
		
		TextView txtSpargeMethod = (TextView) mashView
				.findViewById(R.id.recipe_sparge_method);
		txtSpargeMethod.setText(curRecipe.getSpargeMethod());
		
		TextView txtGrist = (TextView) mashView.findViewById(R.id.recipe_mash_grist_ratio);
		txtGrist.setText(gristFormat.format(curRecipe.getInitialGrist()) + gristUnits);
		
	}
	
	/**
	 * Only records the caller's state for getPreviousState; nothing is redrawn.
	 */
	public void switchToMash(int callingState) {
		mCallingState = callingState;
	}
	
	/**
	 * Removes the rows only; AllMashSteps is left as it is.
	 */
	public void clearMashSteps(){
		RelativeLayout steps = (RelativeLayout) mashView.findViewById(R.id.mash_step_list);
		steps.removeAllViews();
	}
	
	
	/**
	 * Builds one row and gives it the step's viewId, so later lookups and other rows' BELOW rules
	 * can find it. Index 0, or a step that indexOf cannot find (-1), gets no rule and sits at the
	 * top. For steps A (view 5) then B (view 9), B gets BELOW 5.
	 */
	private void addMashStepView(Recipe_Mash_Step mashStep) {
    	RelativeLayout mashSteps = (RelativeLayout) mashView.findViewById(R.id.mash_step_list);
    	// Inflated with no parent, so the layout params are set explicitly below before the row is
    	// added.
    	View stepsEdit = inflate.inflate(R.layout.recipe_mash_steps, null, false);
    	LinearLayout newStep = (LinearLayout) stepsEdit.findViewById(R.id.recipe_mash_steps_new);
    	RelativeLayout.LayoutParams paramStepsEdit =
    			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	newStep.setId(mashStep.viewId);
		if (curRecipe.AllMashSteps.indexOf(mashStep) > 0){
	    	// Find the step before this one in the list.
	    	int prevIndex = curRecipe.AllMashSteps.indexOf(mashStep);
	    	int prevViewId = curRecipe.AllMashSteps.get(prevIndex - 1).viewId;
			// There is a previous step, so place this one beneath it.
	    	paramStepsEdit.addRule(RelativeLayout.BELOW, prevViewId);
    	}
    	newStep.setLayoutParams(paramStepsEdit);
    	newStep = handleMashStepLayout(mashStep, newStep);
		mashSteps.addView(newStep);
        
	}
	
	/**
	 * Finds the row through the activity's view tree and refills it in place, so the row must
	 * already be attached.
	 */
	private void updateMashStepView(Recipe_Mash_Step step){
    	LinearLayout updateStep = (LinearLayout) getActivity().findViewById(step.viewId);
		handleMashStepLayout(step, updateStep);
	}
	
	/**
	 * Expects stepId to still index AllMashSteps. The next row is re-anchored only when a middle
	 * step is removed: with 4 steps and stepId 1, the row at index 2 is placed below index 0.
	 * First and last steps get no re-anchoring.
	 */
	private void removeMashStepView(int stepId, int viewId){
		RelativeLayout mashSteps = (RelativeLayout) mashView.findViewById(R.id.mash_step_list);
		LinearLayout stepDelete = (LinearLayout) mashView.findViewById(viewId);
		mashSteps.removeView(stepDelete);
		// Fix the layout parameters for the next view if there is one.
		if ((curRecipe.AllMashSteps.size() - 1 > stepId) && (stepId > 0)){
			RelativeLayout.LayoutParams paramStep =
			    	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    	paramStep.addRule(RelativeLayout.BELOW, curRecipe.AllMashSteps.get(stepId - 1).viewId);
	    	LinearLayout moveStep = (LinearLayout) mashView.findViewById(curRecipe.AllMashSteps.get(stepId + 1).viewId);
			mashSteps.updateViewLayout(moveStep, paramStep);
		}
	}

	
	/**
	 * Fills the row's texts from the step. Temperatures and amounts get a unit suffix with no
	 * space, and the time gets "min". A click listener then opens AddMashStep in edit mode. The
	 * same layout is returned so callers can chain it.
	 */
	private LinearLayout handleMashStepLayout(final Recipe_Mash_Step mashStep, LinearLayout stepLayout){
        TextView name = (TextView) stepLayout.findViewById(R.id.mash_step_name);
        TextView type = (TextView) stepLayout.findViewById(R.id.mash_step_type);
        TextView stepLength = (TextView) stepLayout.findViewById(R.id.mash_step_length);
        TextView stepTemp = (TextView) stepLayout.findViewById(R.id.mash_step_target_temp);
        TextView infusionTemp = (TextView) stepLayout.findViewById(R.id.mash_step_infusion_temp);
        TextView infusionAmount = (TextView) stepLayout.findViewById(R.id.mash_step_infusion_amount);
        TextView gristRatio = (TextView) stepLayout.findViewById(R.id.mash_step_grist_ratio);
        
        String tempUnits, amountUnits;
 
        name.setText(mashStep.mName);
        type.setText(mashStep.mMashType);
        stepLength.setText(String.valueOf(mashStep.mStepTime) + "min");
        
		NumberFormat tempFormat = constants.getTempFormat(curRecipe.getMeasurementUnit());
		NumberFormat amountFormat = constants.getVolumeFormat(curRecipe.getMeasurementUnit());
		
		if (curRecipe.isMetric()){
			tempUnits = getResources().getString(R.string.deg_c);
            amountUnits = getResources().getString(R.string.abrev_liters);
        } else {
            tempUnits = getResources().getString(R.string.deg_f);
            amountUnits = getResources().getString(R.string.abrev_gallons);
        }
        stepTemp.setText(tempFormat.format(mashStep.mStepTemp) + tempUnits);
        infusionTemp.setText(tempFormat.format(mashStep.mWaterTemp) + tempUnits);
        infusionAmount.setText(amountFormat.format(mashStep.mInfuseAmount) + amountUnits);

        
        // The final mashStep is captured, so the editor receives the step whose viewId matches
        // this row.
        stepLayout.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				Intent addMashStepIntent = new Intent(RecipeMash_frag.this.getActivity(), AddMashStep.class);
				addMashStepIntent.putExtra("mashStep", mashStep);
				addMashStepIntent.putExtra("Edit", true);
				addMashStepIntent.putParcelableArrayListExtra("AllMashSteps", curRecipe.AllMashSteps);
				addMashStepIntent.putExtra("GrainWeight", curRecipe.getGrainTotalWeight());
				addMashStepIntent.putExtra("GrainTemp", curRecipe.getGrainTemp());
				addMashStepIntent.putExtra("InitialGrist", curRecipe.getInitialGrist());
				addMashStepIntent.putExtra("ThermalLoss", curRecipe.getThermalLoss());
				if (curRecipe.isMetric()){
                    addMashStepIntent.putExtra("Units", "Metric");
                } else {
                    addMashStepIntent.putExtra("Units", "Standard");
                }
				startActivityForResult(addMashStepIntent, 1);
        	}
		});
		
        return stepLayout;
				
	}
	
	/**
	 * Clears only the rows; AllSpargeSteps is left as it is.
	 */
	public void clearSpargeSteps(){
		RelativeLayout steps = (RelativeLayout) mashView.findViewById(R.id.sparge_step_list);
		steps.removeAllViews();
	}
	
	
	/**
	 * Same as addMashStepView: the row takes the step's viewId and is placed BELOW the previous
	 * step's row unless it is first or not in the list.
	 */
	private void addSpargeStepView(final Recipe_Sparge_Step spargeStep){
		RelativeLayout spargeSteps = (RelativeLayout) mashView.findViewById(R.id.sparge_step_list);
    	View stepsEdit = inflate.inflate(R.layout.recipe_sparge_steps, null, false);
    	LinearLayout newStep = (LinearLayout) stepsEdit.findViewById(R.id.recipe_sparge_steps_new);
    	RelativeLayout.LayoutParams paramStepsEdit =
    			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	newStep.setId(spargeStep.viewId);
		if (curRecipe.AllSpargeSteps.indexOf(spargeStep) > 0){
	    	// Find the step before this one in the list.
	    	int prevIndex = curRecipe.AllSpargeSteps.indexOf(spargeStep);
	    	int prevViewId = curRecipe.AllSpargeSteps.get(prevIndex - 1).viewId;
			// There is a previous step, so place this one beneath it.
	    	paramStepsEdit.addRule(RelativeLayout.BELOW, prevViewId);
    	}
    	newStep.setLayoutParams(paramStepsEdit);
    	newStep = handleSpargeStepLayout(spargeStep, newStep);
    	spargeSteps.addView(newStep);
    	
	}
	
	/**
	 * Needs the row to be attached to the activity's view tree, since it is found there by viewId.
	 */
	private void updateSpargeStepView(Recipe_Sparge_Step step){
    	LinearLayout updateStep = (LinearLayout) getActivity().findViewById(step.viewId);
		handleSpargeStepLayout(step, updateStep);
	}
	
	/**
	 * Same index rule as removeMashStepView: only a middle step's successor is re-anchored below
	 * its predecessor, and stepId must still index AllSpargeSteps.
	 */
	private void removeSpargeStepView(int stepId, int viewId){
		RelativeLayout spargeSteps = (RelativeLayout) mashView.findViewById(R.id.sparge_step_list);
		LinearLayout stepDelete = (LinearLayout) mashView.findViewById(viewId);
		spargeSteps.removeView(stepDelete);
		// Fix the layout parameters for the next view if there is one.
		if ((curRecipe.AllSpargeSteps.size() - 1 > stepId) && (stepId > 0)){
			RelativeLayout.LayoutParams paramStep =
			    	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    	paramStep.addRule(RelativeLayout.BELOW, curRecipe.AllSpargeSteps.get(stepId - 1).viewId);
	    	LinearLayout moveStep = (LinearLayout) mashView.findViewById(curRecipe.AllSpargeSteps.get(stepId + 1).viewId);
			spargeSteps.updateViewLayout(moveStep, paramStep);
		}
	}
	
	private LinearLayout handleSpargeStepLayout(final Recipe_Sparge_Step spargeStep, LinearLayout stepLayout){
        TextView name = (TextView) stepLayout.findViewById(R.id.sparge_step_name);
        TextView stepLength = (TextView) stepLayout.findViewById(R.id.sparge_step_length);
        TextView stepTemp = (TextView) stepLayout.findViewById(R.id.sparge_step_target_temp);
        TextView infusionTemp = (TextView) stepLayout.findViewById(R.id.sparge_step_infusion_temp);
        TextView infusionAmount = (TextView) stepLayout.findViewById(R.id.sparge_step_infusion_amount);
        
        String tempUnits, amountUnits;
 
        name.setText(spargeStep.mName);
        stepLength.setText(String.valueOf(spargeStep.mStepTime) + "min");
        // For fly sparging the length is hidden with INVISIBLE, which keeps its space in the row;
        // the match is case-insensitive.
        if (curRecipe.getSpargeMethod().equalsIgnoreCase("Fly")){
        	stepLength.setVisibility(View.INVISIBLE);
        }
        
		NumberFormat tempFormat = constants.getTempFormat(curRecipe.getMeasurementUnit());
		NumberFormat volFormat = constants.getVolumeFormat(curRecipe.getMeasurementUnit());
		
		if (curRecipe.isMetric()){
			tempUnits = getResources().getString(R.string.deg_c);
            amountUnits = getResources().getString(R.string.abrev_liters);
        } else {
            tempUnits = getResources().getString(R.string.deg_f);
            amountUnits = getResources().getString(R.string.abrev_gallons);
        }
        stepTemp.setText(tempFormat.format(spargeStep.mStepTemp) + tempUnits);
        infusionTemp.setText(tempFormat.format(spargeStep.mWaterTemp) + tempUnits);
        infusionAmount.setText(volFormat.format(spargeStep.mInfuseAmount) + amountUnits);

        
        stepLayout.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				Intent addSpargeStepIntent = new Intent(RecipeMash_frag.this.getActivity(), AddSpargeStep.class);
				addSpargeStepIntent.putExtra("spargeStep", spargeStep);
				addSpargeStepIntent.putExtra("Edit", true);
				addSpargeStepIntent.putExtra("Method", curRecipe.getSpargeMethod());
				addSpargeStepIntent.putParcelableArrayListExtra("AllSpargeSteps", curRecipe.AllSpargeSteps);
				// Like the add button, this reads the last mash step and needs AllMashSteps to be
				// non-empty.
				addSpargeStepIntent.putExtra("FinalMashTemp", curRecipe.AllMashSteps.get(curRecipe.AllMashSteps.size() -1).mStepTemp);
				addSpargeStepIntent.putExtra("GrainWeight", curRecipe.getGrainTotalWeight());
				addSpargeStepIntent.putExtra("MashRunoff", curRecipe.mashRunoffVolume());
				addSpargeStepIntent.putExtra("ThermalLoss", curRecipe.getThermalLoss());
				if (curRecipe.isMetric()){
                    addSpargeStepIntent.putExtra("Units", "Metric");
                } else {
                    addSpargeStepIntent.putExtra("Units", "Standard");
                }
				startActivityForResult(addSpargeStepIntent, 1);
        	}
		});
		
        return stepLayout;
		
	}
	
	/**
	 * A new recipe gets both lists reset to defaults without a prompt, and both flags stay false.
	 * Otherwise each method is compared case-insensitively with the previous one, so the previous
	 * values must be non-null. A change opens ReplaceMashSparge, whose answer returns to
	 * onActivityResult as a MethodChange result.
	 */
	public void handleMashOrSpargeChange(String prevMashMethod, String prevSpargeMethod){
		boolean mashChanged = false, spargeChanged = false;
		if (curRecipe.isNew()){
			clearMashSteps();
			curRecipe.setupMashSteps();
			clearSpargeSteps();
			curRecipe.setupSpargeSteps();
			curRecipe.updateMashLength();
			recipeUpdated(curRecipe);
		} else {
			if (!prevMashMethod.equalsIgnoreCase(curRecipe.getMashMethod())){
				mashChanged = true;
			}
			if (!prevSpargeMethod.equalsIgnoreCase(curRecipe.getSpargeMethod())){
				spargeChanged = true;
			}
		}
		if (mashChanged || spargeChanged){
			Intent addReplaceStepsIntent = new Intent(ctx, ReplaceMashSparge.class);
			addReplaceStepsIntent.putExtra("MashChanged", mashChanged);
			addReplaceStepsIntent.putExtra("SpargeChanged", spargeChanged);
			startActivityForResult(addReplaceStepsIntent, 1);
		}
		
		// Check to see if Sparge length field should be invisible
    	TextView spargeLengthLabel = (TextView) mashView.findViewById(R.id.sparge_step_length_label);
        // The header label follows the same case-insensitive fly check as the length cell in each
        // sparge row.
        if (curRecipe.getSpargeMethod().equalsIgnoreCase("fly")){
        	spargeLengthLabel.setVisibility(View.INVISIBLE);
        } else {
        	spargeLengthLabel.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * When Update reports the device online, every stored purchase is deleted from the database
	 * and false is returned; when offline it returns true with the database untouched.
	 */
	private Boolean validateMashPurchase(){
		Boolean valid = false;
   		Update checkOnline = new Update(ctx);
   		if (checkOnline.isOnline()) {
			DBAdapter deletePurchases = new DBAdapter(ctx);
			deletePurchases.open();
			deletePurchases.deleteAllPurchases();
			deletePurchases.close();
		} else {
			valid = true;
		}
   		return valid;
	}

    /**
     * Returns the in-memory flag only.
     */
    private boolean checkIfMashOwned() {
		Boolean purchased=false;
		
    	if (this.isMashOwned() == true) {
			purchased = true;	
		} 
		return purchased;
	}

	public void owned() {
		this.mashOwned = true;
	}

	public void notOwned() {
		this.mashOwned = false;
	}

	public boolean isMashOwned() {
		return this.mashOwned;
	}
	
	public void leaveMash(){
        FragmentManager frgManager = getFragmentManager();
        RecipeView_frag recipeView = (RecipeView_frag)frgManager.findFragmentById(R.id.tutview_fragment);
		// Passes state 1 to the host, as the No button in askBuyMash does.
		recipeView.StateUpdated(1);
	}

	/**
	 * Yes starts the purchase flow with an empty payload and needs mHelper and
	 * mPurchaseFinishedListener to be set. No returns the host to state 1. The dialog is
	 * cancelable with no cancel listener, so backing out does nothing further.
	 */
	private void askBuyMash() {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(
				this.getActivity());
		alt_bld
				.setMessage(
						"In order to edit your mash information, please purchase the mash step editor. Would you like to purchase it now?")
				.setCancelable(true)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								/*
								 * request code, listener, payload for
								 * verification
								 */
								String payload = "";
								mHelper.launchPurchaseFlow(getActivity(),
										SKU_MASH_TAB, RC_REQUEST, 
										mPurchaseFinishedListener, payload);

							}
						});
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FragmentManager frgManager = getFragmentManager();
		        RecipeView_frag recipeView = (RecipeView_frag)frgManager.findFragmentById(R.id.tutview_fragment);
				recipeView.StateUpdated(1);

			}
		});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("Buy Mash Editor");
		// Icon for AlertDialog
		alert.setIcon(R.drawable.icon);

		// Show Dialog
		alert.show();

	}
	
	/**
	 * A failure shows an error toast. A success for SKU_MASH_TAB thanks the user and sets the
	 * owned flag. A success for any other SKU changes nothing.
	 */
	private void setupGoogleIabListener() {

		// Callback for when a purchase is finished
		mPurchaseFinishedListener
				= new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

				// Did we just purchase mash step editor?
				if(result.isFailure()){
		    		 Toast t = Toast.makeText(ctx, "Error purchasing the mash tab", Toast.LENGTH_LONG);
		    		 t.show();
		    		 
				} else if (purchase.getSku().equals(SKU_MASH_TAB)) {
					Toast t = Toast.makeText(ctx, "Thank you for purchasing the Mash Tab", Toast.LENGTH_LONG);
		    		 t.show();
					owned();
				}

			}
		};

	}
	
	/**
	 * Returns whatever setCurrentUser last stored, or null before any call.
	 */
	String getCurrentUser() {
		return amazonUser;
	}

	void setCurrentUser(String currentUser) {
		this.amazonUser = currentUser;
	}
	
	/**
	 * requestIds must be assigned before this runs; a repeated requestId replaces its earlier key.
	 */
	private void storeRequestId(final String requestId, final String key) {
		requestIds.put(requestId, key);
	}
	
	public int getPreviousState(){
		return mCallingState;
	}
	
	
	/**
	 * With isLoad false, the one-argument version first recalculates the mash temperatures and
	 * rebuilds everything, then the display and rows are rebuilt again. With isLoad true,
	 * updateMashTemps is skipped, so a loaded recipe shows its stored values.
	 */
	public void recipeUpdated(Recipe updatedRecipe, boolean isLoad){
		curRecipe = updatedRecipe;
		if (isLoad == false){
			recipeUpdated(updatedRecipe);
		}
		UpdateMashDisplay();
		updateMashSteps();
		updateSpargeSteps();
	}
	
	/**
	 * Temperatures are recalculated after the summary is drawn but before the rows are rebuilt, so
	 * the rows show the new step values.
	 */
	public void recipeUpdated(Recipe updatedRecipe){
		curRecipe = updatedRecipe;
		UpdateMashDisplay();
		curRecipe.updateMashTemps(false);
		updateMashSteps();
		updateSpargeSteps();
	}
	
	/**
	 * Rows are added in list order, so each row's BELOW rule names the viewId of the step before
	 * it in AllMashSteps.
	 */
	private void updateMashSteps(){
		clearMashSteps();
		for (int i = 0; i<curRecipe.AllMashSteps.size(); i++){
			addMashStepView(curRecipe.AllMashSteps.get(i));
		}
	}
	
	/**
	 * Rebuilds every sparge row from AllSpargeSteps in list order; an empty list leaves the
	 * container empty.
	 */
	private void updateSpargeSteps(){
		clearSpargeSteps();
		for (int i = 0; i<curRecipe.AllSpargeSteps.size(); i++){
			addSpargeStepView(curRecipe.AllSpargeSteps.get(i));
		}
	}

}
