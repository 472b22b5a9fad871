/*
 * Lets the user buy two in-app products through the billing library, or unlock the second product
 * with a 12-character redeem code that a server checks over Volley. onCreate shows the ownership
 * flags cached in Global.so, asks the server whether to show the redeem row, connects the billing
 * client, fills prices from product details and replays purchases the client already knows. Each
 * buy button calls purchase, which reconnects if needed and then calls initiatePurchase to launch
 * the billing flow. The library reports the result to onPurchasesUpdated, which passes it to
 * handlePurchases to verify the signature, acknowledge the purchase, record the entitlement in
 * Global.so and hide the buy button.
 */
package com.mivotix.ibody.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registered as the PurchasesUpdatedListener of every BillingClient it builds, so all purchase
 * results come back through onPurchasesUpdated.
 */
public class PurchaseViewActivity extends Activity implements PurchasesUpdatedListener {

    //------ Global Variables ---------//

    public static final String PREF_FILE = "MyPref";
    /**
     * Built in onCreate and rebuilt in purchase when it is not ready; callbacks read this field
     * when they run, so they use whichever client is current.
     */
    private BillingClient billingClient;
    /**
     * Index 0 drives the blood-value views and index 1 the fitness views everywhere below, so the
     * order must match those views; the details callback lowercases SKUs before comparing, so
     * these ids must be lowercase.
     */
    public static List<String> lProductIDs = Arrays.asList("ilw_blood","ilw_fitness");
    /**
     * Shown in place of a price once a module is owned; the details callback compares the price
     * text with it so a loaded price never replaces the owned marker.
     */
    private static String sPhrasePurchased = "geladen";

    TextView tvBloodModulePrice, tvBloodModuleDesc, tvFitnessModulePrice, tvFitnessModuleDesc;

    Button btnPurchaseBloodvalue, btnPurchaseFitness;

    EditText etRedeemCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_view);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // The redeem row stays hidden unless the server's check request returns a body of exactly
        // "ok"; any other body, or a network error, which is only logged, leaves it hidden.
        final LinearLayout llRedeem = (LinearLayout) findViewById(R.id.llRedeem);
        llRedeem.setVisibility(View.INVISIBLE);

        String loadURL = getString(R.string.redeem_server) + "redeems/ilw_ok.php";
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, loadURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (response != null) {
                                if (response.equals("ok")) { llRedeem.setVisibility(View.VISIBLE); }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("iLoseWeight", "Volley error: "+error.toString());
            }
        });
        queue.add(stringRequest);

        tvBloodModulePrice = (TextView) findViewById(R.id.tvFullversionPrice);
        tvBloodModuleDesc = (TextView) findViewById(R.id.tvFullversionDesc);
        tvFitnessModulePrice = (TextView) findViewById(R.id.tvPriceFitness);
        tvFitnessModuleDesc = (TextView) findViewById(R.id.tvFitnessDesc);

        btnPurchaseBloodvalue = (Button) findViewById(R.id.btnPurchaseFullversion);
        btnPurchaseFitness = (Button) findViewById(R.id.btnPurchaseFitness);

        // Enabled only in the product-details callback, so a failed billing setup or an empty
        // details list leaves both buttons disabled.
        btnPurchaseBloodvalue.setEnabled(false);
        btnPurchaseFitness.setEnabled(false);

        btnPurchaseBloodvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the blood-value product; the fitness button below passes index 1.
                purchase(v,lProductIDs.get(0));
            }
        });
        btnPurchaseFitness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(v,lProductIDs.get(1));
            }
        });

        etRedeemCode = (EditText) findViewById(R.id.etRedeemCode);
        final Button btnRedeem = (Button) findViewById(R.id.btnRedeem);
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Length is counted on the raw text, before the trim and lowercasing applied when
                // the request is built.
                int nLen = etRedeemCode.getText().length();

                if (nLen != 12) {
                    // Shows the measured length and the entered text so the user can see what was
                    // counted.
                    String sMsg = String.format("\nCode ist %d-stellig. Muss aber 12-stellig sein, bitte prüfen... <%s>", etRedeemCode.getText().length(), etRedeemCode.getText());
                    Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
                } else {

                    String url = getString(R.string.redeem_server);
                    // The normalized code becomes the request path under the redeem server base,
                    // so the server decides validity; "ABCD1234EFGH" is requested as base plus
                    // "abcd1234efgh".
                    String code = etRedeemCode.getText().toString().toLowerCase().trim();
                    String loadURL = url + code;

                    RequestQueue queue = Volley.newRequestQueue(PurchaseViewActivity.this);
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, loadURL,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        if (response != null) {
                                            // Only the exact body "VALID" unlocks the module; any
                                            // other body shows the invalid-code toast, and a
                                            // network failure reaches the error listener, which
                                            // only logs.
                                            if (response.equals("VALID")) {
                                                Global.so.pFitnessModulePurchased = true;
                                                // Uses the same preference key that the billing
                                                // grant path in handlePurchases writes, so a
                                                // redeemed unlock and a purchased one are stored
                                                // identically.
                                                Global.so.writeBoolean2Pref("pFitnessModulePurchased", Global.so.pFitnessModulePurchased);
                                                Global.so.restorePreferences();
                                                // Applies the same owned display that onCreate uses,
                                                // then hides the redeem button and locks the field
                                                // so the code cannot be submitted again.
                                                btnPurchaseFitness.setVisibility(View.GONE);
                                                tvFitnessModulePrice.setText(sPhrasePurchased);
                                                tvFitnessModulePrice.setTextColor(Color.rgb(100, 200, 100));
                                                btnRedeem.setVisibility(View.INVISIBLE);
                                                etRedeemCode.setEnabled(false);
                                                Toast.makeText(getApplicationContext(), "Der Code wurde erfolgreich eingelesen. Das Fitnessmoudl wurde Ihnen damit kostenlos freigeschaltet. Viel Spaß damit.", Toast.LENGTH_LONG).show();
                                            }
                                            else
                                            {
                                                Toast.makeText(getApplicationContext(), "Der Code ist ungültig oder der Server kann nicht erreicht werden.\n Bitte prüfen Sie Ihre Eingabe und auch die Online Verbindung.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("iLoseWeight", "Volley error: " + error.toString());
                        }
                    });
                    queue.add(stringRequest);
                }
            }
        });



        // Placeholder until the product-details callback sets a price; for owned modules the block
        // at the end of onCreate overwrites it with the owned marker first.
        tvBloodModulePrice.setText("Beim Laden des Preises...");
        tvFitnessModulePrice.setText("Beim Laden des Preises...");

        // Pending purchases are enabled, so handlePurchases can receive purchases in the PENDING
        // state; this activity receives all purchase updates.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Prices and the purchase replay are loaded only after a successful setup; any
                // other code shows the store-unavailable texts in all four views instead.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    List<String> skuList = new ArrayList<> ();
                    // Copies the ids into a new list for the details request.
                    for (String s : lProductIDs) { skuList.add(s); }

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {



                            Log.i("iLoseWeight", "SkuDetails geladen");
                            // A null list leaves the placeholders in place and the buy buttons
                            // disabled.
                            if (skuDetailsList == null) { return; }
                            for (SkuDetails skuDetails : skuDetailsList) {

                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                String desc = skuDetails.getDescription();
                                // Matches each returned product to its pair of views by id; a
                                // product whose id matches neither entry is skipped, but the
                                // buttons below are still enabled.
                                if(sku.toLowerCase().equals(lProductIDs.get(0))){
                                    // Sets the price only when the view does not already show the
                                    // owned marker; the description is always replaced.
                                    if (!tvBloodModulePrice.getText().equals(sPhrasePurchased)) { ((TextView) findViewById(R.id.tvFullversionPrice)).setText(price);}
                                    ((TextView) findViewById(R.id.tvFullversionDesc)).setText(desc);
                                }
                                if(sku.toLowerCase().equals(lProductIDs.get(1))){
                                    if (!tvFitnessModulePrice.getText().equals(sPhrasePurchased)) { ((TextView) findViewById(R.id.tvPriceFitness)).setText(price);}
                                    ((TextView) findViewById(R.id.tvFitnessDesc)).setText(desc);
                                }

                                // Both buttons are enabled as soon as any one product's details
                                // arrive, not only when both do.
                                btnPurchaseBloodvalue.setEnabled(true);
                                btnPurchaseFitness.setEnabled(true);
                            }
                        }
                    });
                    // A synchronous query for the purchases the client already knows, run right
                    // after the asynchronous details request; it lets earlier or unacknowledged
                    // purchases be verified, acknowledged or granted on every visit.
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> queryPurchases = queryPurchase.getPurchasesList();
                    if (queryPurchases!=null && queryPurchases.size()>0) {

                        handlePurchases(queryPurchases);

                    }
                } else {
                    // Handle the error.
                    tvBloodModulePrice.setText("Playstore nicht verfügbar");
                    tvBloodModuleDesc.setText("Bitte prüfen Sie die Internetverbindung und die Anmeldung im Playstore.");
                    tvFitnessModulePrice.setText("Playstore nicht verfügbar");
                    tvFitnessModuleDesc.setText("Bitte prüfen Sie die Internetverbindung und die Anmeldung im Playstore.");

                }
            }
            // A lost connection is not retried here; purchase builds a new client when isReady
            // returns false.
            @Override
            public void onBillingServiceDisconnected() {
            }

        });

        // Runs before any billing or Volley callback, because those are delivered on the main
        // thread after onCreate returns, so the owned marker is already set when the details
        // callback tests the price text.
        if (Global.so.pBloodModulePurchased) {
            btnPurchaseBloodvalue.setVisibility(View.GONE);
            tvBloodModulePrice.setText(sPhrasePurchased);
            tvBloodModulePrice.setTextColor(Color.rgb(100, 200, 100));
            tvBloodModuleDesc.setText("");
        }
        if (Global.so.pFitnessModulePurchased) {
            btnPurchaseFitness.setVisibility(View.GONE);
            tvFitnessModulePrice.setText(sPhrasePurchased);
            tvFitnessModulePrice.setTextColor(Color.rgb(100, 200, 100));
            tvFitnessModuleDesc.setText("");
        }

    }

    /**
     * A ready client starts the purchase at once; otherwise a new client replaces the field, and
     * the purchase starts only if its setup reports OK, else a toast shows the debug message.
     */
    public void purchase(View view, final String sProductID) {
        if (billingClient.isReady()) {initiatePurchase(sProductID);
        }
        else { billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        initiatePurchase(sProductID);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onBillingServiceDisconnected() { }
            });
        }

    }

    /**
     * Asks for the details of just this product and launches the purchase screen with the first
     * result; the outcome arrives later in onPurchasesUpdated, not here.
     */
    private void initiatePurchase(final String sProductID) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sProductID); // "ilw_blood","ilw_fitness"
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList!=null && skuDetailsList.size()>0) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                billingClient.launchBillingFlow(PurchaseViewActivity.this, flowParams);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext()," Error "+billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * OK with a list passes it to handlePurchases. ITEM_ALREADY_OWNED re-reads the purchases the
     * client already knows so the entitlement is still granted locally. A cancel or any other code
     * only shows a toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
            if(alreadyPurchases!=null){
                handlePurchases(alreadyPurchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getApplicationContext(),"Purchase Canceled",Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(),"Error "+billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each purchase is tested against each known id and acted on only when its SKU matches, so
     * purchases of other products are ignored. A PURCHASED item with an invalid signature gets an
     * error in its price view. An unacknowledged one is acknowledged, and ackPurchase then calls
     * recreate; onCreate runs again, its purchase query finds the purchase acknowledged, and it
     * reaches the grant branch.
     */
    void handlePurchases(List<Purchase>  purchases) {

        for(Purchase purchase:purchases) {

            for(String s:lProductIDs) {
                if(s.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        // Invalid purchase
                        // show error to user
                        Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
                        if(s.equals(lProductIDs.get(0))){ tvBloodModulePrice.setText("Error : Invalid Purchase"); }
                        else if(s.equals(lProductIDs.get(1))){ tvFitnessModulePrice.setText("Error : Invalid Purchase"); }
                        // Moves on to the next id, so an invalid purchase is neither acknowledged
                        // nor granted.
                        continue;
                    }
                    // else purchase is valid
                    //if item is purchased and not acknowledged
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // The result goes to ackPurchase; nothing is granted until a later pass
                        // sees the purchase as acknowledged.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                    }
                    //else item is purchased and also acknowledged
                    else {
                        // Grant entitlement to the user on item purchase
                        Toast.makeText(getApplicationContext(),"Item Purchased", Toast.LENGTH_SHORT).show();

                        // Sets and saves the flag, calls restorePreferences, then hides the buy
                        // button and shows the owned marker for whichever product matched.
                        if(s.equals(lProductIDs.get(0))){ Global.so.pBloodModulePurchased = true; Global.so.writeBoolean2Pref("pBloodModulePurchased",Global.so.pBloodModulePurchased); Global.so.restorePreferences();
                            btnPurchaseBloodvalue.setVisibility(View.GONE); tvBloodModulePrice.setText(sPhrasePurchased); tvBloodModulePrice.setTextColor(Color.rgb(100,200,100)); }
                        else if(s.equals(lProductIDs.get(1))){ Global.so.pFitnessModulePurchased = true; Global.so.writeBoolean2Pref("pFitnessModulePurchased",Global.so.pFitnessModulePurchased); Global.so.restorePreferences();
                            btnPurchaseFitness.setVisibility(View.GONE); tvFitnessModulePrice.setText(sPhrasePurchased); tvFitnessModulePrice.setTextColor(Color.rgb(100,200,100)); }

                    }
                }
                else if(s.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                    // Only a toast is shown; the module is granted when a later update reports the
                    // purchase as PURCHASED.
                    Toast.makeText(getApplicationContext(),"Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
                }
                else if(s.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
                    Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * On OK it recreates the activity so the acknowledged purchase is granted in the new onCreate
     * pass; any other result does nothing, and the purchase stays unacknowledged until the next
     * query finds it.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {     @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //if purchase is acknowledged
            // Grant entitlement to the user. and restart activity
            Toast.makeText(getApplicationContext(), "Item Purchased", Toast.LENGTH_SHORT).show();
            recreate();
        }      }
};

    /**
     * Passes the purchase JSON, its signature and the embedded base64 key to
     * Security.verifyPurchase and returns its result; an IOException from that call counts as
     * invalid.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwcdUz20YGjeFm9NgJe0uU6zTD14v0poK+9uPlo09RWpDXc9BzOqtZmLTjtg9ymMl0mG5GTF77EG7949ez" +
                    "eBWP/wRvM8ZdxGl67fZIY2emiTpHh1kcv9n8aTKAkQNU7kn+tvgicNKbwuyCEQhPLaJg9jyGp3+5FSMpIXks26m0DbBrqgpB0TsIotCu58TETGezyeg7p/dbGaTLw" +
                    "eNlXUHSmmjeBGQw45eWexgWZGgOOL4RtYw51O+L0esv/MN8y4tkRZky0aILUhtsDQlPeoEMSQcIvJJ1UMMkbodePxa99Sv96/mcJB0BNQ3mYunz9Od6AQOCEbo6cD8uTK" +
                    "Q7jfvBwIDAQAB";

            return Security.verifyPurchase(base64Key, signedData, signature);
        }
        catch (IOException e) {  }
        return false;
    }


    //------ Lifecycle events ------//

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // Sends the hardware back key through onBackPressed(View), so it gets the same exit
        // animation as the on-screen back image.
        if(keyCode == KeyEvent.KEYCODE_BACK) { onBackPressed(null); }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Plays the right-slide transition to mirror the left-slide one from onCreate, tints the back
     * image grey and finishes the activity.
     */
    public void onBackPressed(View v) {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        ((ImageView) findViewById(R.id.ivBackButton)).setBackgroundColor(getResources().getColor(R.color.textcolor_grey));

        this.finish();
    }


}
