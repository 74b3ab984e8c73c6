/*
 * Shows subscription products, lets the user buy one, and returns the outcome to the activity that
 * opened it. onCreate shows a blocking spinner, asks PurchasesHelper for products, and reveals the
 * subscribe button only once a non-null list arrives. The field selected indexes productList and
 * is set from the product picker dialog. A successful purchase finishes with RESULT_OK and a
 * result extra holding the purchaser id. Closing or pressing back finishes without setting a
 * result.
 */
package vpn.privateme;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

public class PaywallActivity extends AppCompatActivity {

    private static final String TAG = "PaywallActivity";
    private static final String AD_UNIT_ID = "/6499/example/interstitial";

    /**
     * Spinner shown while products load and while a purchase runs.
     */
    KProgressHUD hud;
    TextView productsView;
    /**
     * Starts empty so the size checks work before products arrive.
     */
    List<PurchasesHelper.Product> productList = new ArrayList<>();
    /**
     * Index into productList of the product shown and purchased; reset to 0 whenever a new list
     * arrives.
     */
    int selected = 0;

    /**
     * HTML that Html.fromHtml renders into txtLegal; its links open through LinkMovementMethod.
     */
    private static final String LEGAL_TEXT =
            "<span style=\\\"color: #fff; text-align:justify;\\\">\n" +
                    "    <p style=\\\"color: #fff; text-align:justify;\\\">\n" +
                    "    \n" +
                    "    Your Google Play Account will be charged for renewal at the above amount within 24-hours prior to the end of the current billing period.Subscription may be managed by you at any time and auto-renewal may be turned off by going to the end-user's Google Account after purchase.\n" +
                    "    By clicking Subscribe button above and signing up to the service, you accept and agree to abide by the <a href=\"https://portal.service.example/urls/?action=terms\">End User License Agreement</a> and <a href=\"https://portal.service.example/urls/?action=privacy\">Privacy Policy</a> and acknowledge that the app collects and stores the following data:\n" +
                    "    </p>\n" +
                    "    <ol>\n" +
                    "    <li>Your IP address, which is used to determine the closest servers to your location.</li>\n" +
                    "    <li>Bandwidth usage log of data transmitted (upload and download) during your VPN session, which is used to detect and prevent account abuse.</li>\n" +
                    "    <li>A time stamp when you connect and disconnect to our VPN service, which is used to detect and prevent account abuse.</li>\n" +
                    "    </ol>\n" +
                    "    </span>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paywall);

        getSupportActionBar().hide();

        // show progress dialog
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // The spinner is not cancellable, so the screen stays blocked until hudDismiss runs in the
        // products callback.
        hudShow();


        productsView = findViewById(R.id.txtProduct);
        productsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductsClick(v);
            }
        });

        final Button subscribeButton = findViewById(R.id.subscribeBtn);
        // Hidden until products arrive, so no purchase can start before a list exists.
        subscribeButton.setVisibility(View.INVISIBLE);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubscribeClick(v);
            }
        });


        PurchasesHelper.getIAPProducts(new PurchasesHelper.ProductsCallback() {
            @Override
            public void onComplete(List<PurchasesHelper.Product> products) {

                // A null list means the purchaser-info or offerings request failed: the button
                // stays hidden and only closing remains. An empty list still shows the button, but
                // subscribing then does nothing.
                if (products != null) {
                    productList = products;
                    selected = 0;
                    subscribeButton.setVisibility(View.VISIBLE);
                    showSelectedProduct();
                }

                // Dismissed on both success and failure.
                hudDismiss();

            }
        });

        TextView mTxtLegal = findViewById(R.id.txtLegal);

        // Set the movementmethod
        // so that the links in the text can be clicked
        mTxtLegal.setMovementMethod(LinkMovementMethod.getInstance());

        mTxtLegal.setText(
                Html.fromHtml(LEGAL_TEXT));

        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null data means no result is set, which MainActivity treats as leaving without a
                // purchase.
                closeAndSendResult(null);
            }
        });

    }

    @Override
    public void onBackPressed() {
        closeAndSendResult(null);
    }

    /**
     * Displays the title of productList[selected] underlined across its whole length; an empty
     * list leaves the view unchanged.
     */
    private void showSelectedProduct() {
        if (productList.isEmpty()) return;
        productsView.setVisibility(View.VISIBLE);
        SpannableString prod = new SpannableString(productList.get(selected).getTitle());
        prod.setSpan(new UnderlineSpan(), 0, prod.length(), 0);
        productsView.setText(prod);
    }

    /**
     * Any exception from show is printed and ignored, so the flow continues without a spinner.
     */
    private void hudShow() {
        try {
            hud.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as hudShow: failures are printed and ignored.
     */
    private void hudDismiss() {
        try {
            hud.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buys the selected product by its package id. The spinner is dismissed whatever the outcome.
     * A null result (failure, cancellation or inactive entitlement) leaves the paywall open for
     * another try.
     */
    public void onSubscribeClick(View view) {
        if (productList.size() == 0) return;
        hudShow();

        PurchasesHelper.signUpAccount(PaywallActivity.this, productList.get(selected).getId(), new PurchasesHelper.LoginCallback() {
            @Override
            public void onComplete(String data) {
                hudDismiss();
                if (data != null) {
                    closeAndSendResult(data);
                }
            }
        });
    }

    /**
     * Only a non-null id sets RESULT_OK with the result extra; the activity finishes either way.
     */
    private void closeAndSendResult(String data) {
        if (data != null) {
            Intent intent = new Intent();
            intent.putExtra("result", data);
            setResult(RESULT_OK, intent);
        }
        showInterstitial();
    }

    /**
     * Lists productList in a dialog using each Product's toString, which is its title. Tapping row
     * which makes that product the selected one and redraws it.
     */
    public void onProductsClick(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select subscription");
        ArrayAdapter<PurchasesHelper.Product> arrayAdapter = new ArrayAdapter<PurchasesHelper.Product>(this, android.R.layout.simple_list_item_1, productList);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected = which;

                showSelectedProduct();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finishes the activity, delivering any result set in closeAndSendResult.
     */
    private void showInterstitial() {
        finish();
    }
}
