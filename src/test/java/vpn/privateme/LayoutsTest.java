/*
 * Checks that every layout of the native front end inflates and contains each view id its code
 * looks up. LAYOUTS pairs a layout name with a space-separated list of id names. Both are resolved
 * by name through Resources.getIdentifier, so a renamed or removed resource fails at test time.
 * The single test inflates each layout with a themed context and asserts every listed id is found.
 * For any layout holding the bottom navigation, it also checks the order of its tabs.
 */
package vpn.privateme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Every layout of the native front end inflates, with each id its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * One row per layout: its resource name, then its ids separated by single spaces; an empty
     * list only requires the layout to inflate.
     */
    private static final String[][] LAYOUTS = {
            {"activity_tab_bar", "pager bottom_navigation adView banner_dialog banner_container banner_icon banner_title banner_description p1name p2name p3name banner_button banner_button_header banner_button_description cancel_button clk policy_dialog policy_title policy_message policy_check policy_submit"},
            {"activity_splash", "rounds"},
            {"activity_blocked", "adView actionButton exit message"},
            {"activity_change_password", "main card close header passwordBlock confirmPasswordBlock password confirmPassword signup"},
            {"activity_language", "main titleAct list close"},
            {"activity_country_picker", "main search list close"},
            {"activity_news", "main back newsTitleView newsDescriptionView newsUpdateView newsDateView newsImageView blur"},
            {"activity_private", "main titleAct textView close"},
            {"activity_profile", "main linear passwordTextBlock passwordBlock nameBlock surnameBlock curPassBlock newPassBlock confirmPassBlock name surname curPass newPass confirmPass titleAct contact_info change_password_label password_image save close"},
            {"activity_purchase", "main titleAct subtitleAct actionButton close list"},
            {"purchase_cell", "item_location_title item_location_container item_location_chevron p1 p2 p3 sub_p1 sub_p2 sub_p3"},
            {"activity_qr_reader", "titleAct close qrView"},
            {"activity_sign_chooser", "main signup signUp forgot social imageView2 close vk facebook twitter google"},
            {"activity_signin", "main card header close signup emailBlock passwordBlock email password phone_number phone_code flag linear phoneDivider phoneEmptyDivider or orBlock forgot"},
            {"activity_signup", "main card header close signup emailBlock passwordBlock email password phone_number phone_code flag linear phoneDivider phoneEmptyDivider or orBlock nameBlock surnameBlock confirmPasswordBlock name surname confirmPassword"},
            {"activity_verify", "main card codeBlock code verText descriptor verify close"},
            {"activity_tv_container", "main tv_drawer tv_content qrBlock qrTitle qr"},
            {"fragment_optimal_vpn", "vpnButton connectionLabel optimalTitle describer card list round ping marker chevron countryImage"},
            {"fragment_news", "newsList refresh"},
            {"news_cell", "title message date newNews image cell"},
            {"fragment_profile", "profileList board_user header_separator expiry round facebook google twitter vk phone email"},
            {"profile_cell", "cell describer icon version"},
            {"profile_separator_cell", ""},
            {"fragment_aditional_vpn", "vpnButton actionButton message list round bigic_round vpn_board message_board"},
            {"country_cell", "view subview chevron separator_country separator_server leftDivider countryflag countryping countrycheck purchase countryname countryOptimal servername serverOptimal servercheck serverping purchaseServer"},
            {"country_picker_cell", "country_picker_flag country_picker_name country_picker_code"},
            {"language_cell", "language_cell_title language_cell_check language_cell_flag"},
            {"tv_fragment_language", "recycler"},
            {"tv_fragment_policy", "textView policyScroll"},
            {"tv_fragment_purchase", "recycler title"},
            {"tv_language_cell", "name flag check"},
            {"tv_news_cell", "title message date newNews image cell"},
            {"tv_purchase_cell", "pPrice pHeader pSize"},
            {"tv_country_cell", "countryname countryping countrycheck countryflag countryOptimal purchase"},
            {"tv_drawer_cell", "describer icon"},
    };

    @Test
    public void everyLayoutInflatesWithItsIds() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager reports a camera for the whole loop, so layouts inflate as on a
        // device that has one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Material views such as BottomNavigationView need an app theme to inflate, so the
        // application context is wrapped in the app's theme.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme_NoCatchVPN));
        for (String[] layout : LAYOUTS) {
            // getIdentifier answers 0 for an unknown name, and inflating resource 0 throws, so a
            // misspelled or missing layout fails here; a null parent gives the layout's own root.
            View root = inflater.inflate(app.getResources().getIdentifier(layout[0], "layout", app.getPackageName()), null);
            // Splitting an empty list by a space yields one empty string, which the check skips;
            // e.g. profile_separator_cell tests no ids.
            for (String id : layout[1].split(" ")) {
                // An unknown id name also resolves to 0, which findViewById does not match, so the
                // failure message names both the layout and the id.
                if (!id.isEmpty()) assertNotNull(layout[0] + " has " + id, root.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())));
            }
            // Only layouts holding the bottom navigation get this check; the first three menu
            // items must be main, news and map, in that order.
            if (root.findViewById(R.id.bottom_navigation) != null) {
                Menu menu = root.<BottomNavigationView>findViewById(R.id.bottom_navigation).getMenu();
                assertEquals(R.id.tab_main, menu.getItem(0).getItemId());
                assertEquals(R.id.tab_news, menu.getItem(1).getItemId());
                assertEquals(R.id.tab_map, menu.getItem(2).getItemId());
            }
        }
    }
}
