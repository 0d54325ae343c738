/*
 * Purchase screen for license products, sold through the shop that ShoppingMall returns. onCreate
 * reads product names and a prolongation flag from the intent, fills the spinner, starts the shop
 * and builds the waiting and activation progress dialogs. The activity registers itself as
 * ShopListener, and callbacks that change the screen post runnables through runOnUiThread, so they
 * can be called from any thread. Google Play results arrive in onActivityResult, which hands a
 * recognised product to a PurchaseTask on a new thread. billingSupported controls both the buy
 * button and whether startPurchase reaches the shop.
 */
package pl.meldetro.securephone.android.activity.license;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.activity.base.MESDSherlockFragmentActivity;
import pl.meldetro.securephone.android.AppLog;
import pl.meldetro.securephone.android.AppPreferences;
import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.StringIds;
import pl.meldetro.securephone.android.ViewIds;
import pl.meldetro.securephone.android.activity.certmanager.CertificateManagerActivity;
import pl.meldetro.securephone.inapp.ActivationResult;
import pl.meldetro.securephone.inapp.LicenseProduct;
import pl.meldetro.securephone.inapp.PurchaseFlow;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShopListener;
import pl.meldetro.securephone.inapp.ShoppingException;
import pl.meldetro.securephone.inapp.ShoppingMall;
import pl.meldetro.securephone.inapp.googleplay.GooglePlayResultHandler;

public class BuyLicenceActivity extends MESDSherlockFragmentActivity implements View.OnClickListener, ShopListener {

    /**
     * Holds LicenseProduct values parsed from the intent, in intent order. It is also the
     * spinner's data.
     */
    private List products;
    private Spinner productSpinner;
    LicenseProductAdapter productAdapter;
    private TextView detailsView;

    AlertDialog waitingDialog;
    AlertDialog activationDialog;
    /**
     * True between onResume and onPause. It is cleared before super.onPause runs.
     */
    boolean resumed;

    /**
     * Read from "extra_prolongation". It changes what onClick does and makes startPurchase use the
     * prolongation flow.
     */
    private boolean prolongation;

    private ImageButton buyButton;

    /**
     * Starts false, so until it is set the buy button stays disabled and startPurchase only shows
     * a toast.
     */
    boolean billingSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.buy);

        Shop shop = ShoppingMall.shop();
        shop.addListener(this);

        buyButton = (ImageButton) findViewById(ViewIds.buy_google_play_button);
        buyButton.setImageResource(ShoppingMall.shop().getIconResId());

        // The intent must carry "extra_license_products", or the loop fails on null. Each name
        // must match a LicenseProduct constant, or valueOf throws IllegalArgumentException.
        ArrayList<String> productNames = getIntent().getStringArrayListExtra("extra_license_products");
        products = new ArrayList<LicenseProduct>();
        for (String s : productNames)
            products.add(LicenseProduct.valueOf(s));
        prolongation = getIntent().getBooleanExtra("extra_prolongation", false);
        setupViews();
        setTitle(StringIds.license_purchase_header);

        String shopName = getString(ShoppingMall.shop().getTitleResId());

        shop.start(this, new ShopStartListener(this));

        waitingDialog = DialogBuilder.newBuilder(this)
                .withTitleText(getString(StringIds.inapp_waiting_dialog_title))
                .withProgress(DialogBuilder.ProgressType.INDETERMINATE)
                .withMessageText(getString(StringIds.inapp_waiting_dialog_details, shopName))
                .setCancelable(true).create();

        activationDialog = DialogBuilder.newBuilder(this)
                .withTitleText(getString(StringIds.inapp_activation_dialog_title))
                .withProgress(DialogBuilder.ProgressType.INDETERMINATE)
                .withMessageText(getString(StringIds.inapp_activation_dialog_details))
                .setCancelable(false).create();

        // Always attaches the plain purchase flow, whatever the prolongation flag says.
        ShoppingMall.purchaseFlow(this).attach(this);

        waitingDialog = DialogBuilder.newBuilder(this)
                .withTitleText(getString(StringIds.inapp_waiting_dialog_title))
                .withProgress(DialogBuilder.ProgressType.INDETERMINATE)
                .withMessageText(getString(StringIds.inapp_waiting_dialog_details, shopName))
                .setCancelable(true).create();

        activationDialog = DialogBuilder.newBuilder(this)
                .withTitleText(getString(StringIds.inapp_activation_dialog_title))
                .withProgress(DialogBuilder.ProgressType.INDETERMINATE)
                .withMessageText(getString(StringIds.inapp_activation_dialog_details))
                .setCancelable(false).create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the shop when the activity is destroyed.
        ShoppingMall.shop().dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns null for results it does not handle, and those go to super.
        // For a product it does handle, onHandlingStarted runs first and then PurchaseTask starts
        // on a new thread. A ShoppingException is only logged, and the result is then not passed
        // to super.
        try {
            Shop.ShopProduct product = GooglePlayResultHandler.handleActivityResult(requestCode, resultCode, data, this);
            if (product == null) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                onHandlingStarted(product);
                Thread thread = new Thread(new PurchaseTask(this, product));
                thread.start();
            }
        } catch (ShoppingException e) {
            AppLog.logError(AppLog.tagFor(this), "Handle purchase response from Google Play", e);
        }
    }

    private void setupViews() {
        buyButton.setOnClickListener(this);

        detailsView = (TextView) findViewById(ViewIds.buy_item_details);

        productAdapter = new LicenseProductAdapter(this, products);
        productSpinner = (Spinner) findViewById(ViewIds.buy_item_type_spinner);
        productSpinner.setAdapter(productAdapter);

        productSpinner.setOnItemSelectedListener(new ProductSelectListener(this));

    }

    /**
     * The button is enabled only when billing is supported and the product is available. For
     * example, while billingSupported is false it stays disabled for every product. The shop is
     * also asked to prepare the product's SKU.
     */
    void updateProduct(LicenseProduct prod) {
        detailsView.setText(prod.detailsResId);

        buyButton.setEnabled(billingSupported && prod.available);

        Shop.ShopProduct shopProd = new Shop.ShopProduct();
        shopProd.sku = prod.getProductSku();
        ShoppingMall.shop().prepare(shopProd);
        hashCode();
    }

    /**
     * In prolongation mode, the Google Play button submits a LicenseSubmitTask and the other shop
     * button opens ProlongationDialogFragment. Otherwise only the Google Play button acts,
     * starting a consumable purchase with the account-based payload. Clicks on other views are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        LicenseProduct prod = (LicenseProduct) productSpinner.getSelectedItem();

        if (prolongation) {
            if (i == ViewIds.buy_google_play_button) {
                new LicenseSubmitTask(this, prod, true).execute();
            } else if (i == ViewIds.buy_me_shop_button) {
                new ProlongationDialogFragment().show(getSupportFragmentManager(), "prolongationDialogFragment");
            }
        } else if (i == ViewIds.buy_google_play_button) {
            startPurchase(prod, true, getDeveloperPayload(), null);
        }
    }

    /**
     * Truncates the account ID to at most 64 characters. An 80-character ID keeps its first 64,
     * and a shorter ID is unchanged.
     */
    private String getDeveloperPayload() {
        String accID = AppPreferences.getInstance().getAccountId();
        return accID.substring(0, Math.min(accID.length(), 64));
    }

    final void startPurchase(LicenseProduct prod, boolean consumable, String payload, String transactionCode) {
        Shop shop = ShoppingMall.shop();
        shop.addListener(this);

        if (!billingSupported) {
            AppLog.logWarning(AppLog.tagFor(this), "Billing not supported!");
            Toast.makeText(this, StringIds.inapp_not_supported, Toast.LENGTH_LONG).show();
        }

        else {
            // The flow follows the prolongation flag. otherData carries that flag in the request,
            // so onHandlingEnded can read it back.
            PurchaseFlow purchaseFlow = prolongation ? ShoppingMall.prolongationFlow(this) :
                    ShoppingMall.purchaseFlow(this);

            Shop.ShopProduct shopProduct = new Shop.ShopProduct();
            shopProduct.sku = prod.getProductSku();
            shopProduct.developerPayload = payload;
            shopProduct.transactionCode = transactionCode;
            shopProduct.otherData = prolongation;
            shop.purchase(this, shopProduct, purchaseFlow, this);
        }
    }

    protected void openLicenseManagement() {
        LicenseManagementFragment.open(this, false,
                CertificateManagerActivity.class, LicenseManagementActivity.class);
    }

    @Override
    public void onPurchaseStarted(Shop.ShopProduct request, Shop.PurchaseState purchaseState) {
        if(AppLog.debugEnabled) AppLog.logDebug(AppLog.tagFor(this), "onPurchaseStarted: ok=" + purchaseState + " " + request);
        runOnUiThread(new PurchaseStateRunnable(this, purchaseState));
    }

    @Override
    public void onRestoreStarted(boolean b) {
        if(AppLog.debugEnabled) AppLog.logDebug(AppLog.tagFor(this), "onRestoreStarted: ok=" + b);
    }

    @Override
    public void onHandlingStarted(Shop.ShopProduct request) {
        if(AppLog.debugEnabled) AppLog.logDebug(AppLog.tagFor(this), "onHandlingStarted:" + request);
        runOnUiThread(new HandlingStartedRunnable(this));
    }

    /**
     * Maps OK to OK_PROLONGATION only when request.otherData is Boolean true; any other otherData
     * counts as false. The restore task is chosen from the original result, so it starts only when
     * the shop itself reported OK_PROLONGATION.
     */
    @Override
    public void onHandlingEnded(Shop.ShopProduct request, ActivationResult result) {
        if(AppLog.debugEnabled) AppLog.logDebug(AppLog.tagFor(this), "onHandlingEnded: activation result: " + result + " " + request);
        if (activationDialog != null)
            activationDialog.dismiss();
        boolean prolongation = request.otherData instanceof Boolean ? (Boolean) request.otherData : false;
        ActivationResult actualResult = (prolongation && result==ActivationResult.OK) ?
                ActivationResult.OK_PROLONGATION : result;
        runOnUiThread(new ActivationResultRunnable(this, actualResult));
        if (result == ActivationResult.OK_PROLONGATION) {
            new Thread(new ProlongationRestoreTask(this)).start();
        }
    }

}
