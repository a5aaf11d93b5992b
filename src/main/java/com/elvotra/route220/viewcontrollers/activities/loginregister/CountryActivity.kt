/*
 * Lets the user pick a country during registration and hands the registration data, serialized as
 * JSON, to the next screen. onCreate sets up the picker and reads optional intent extras:
 * "registerData", "code", "privateUser" and "toolbar". Whether a RegisterData arrived in the
 * intent decides where the continue button goes. With none, it builds a new one and opens
 * RegisterActivity. With one, it updates the country and opens AgreementsActivity. The login
 * button returns to LoginActivity.
 */
package com.elvotra.route220.viewcontrollers.activities.loginregister

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.hbb20.countrypicker.models.CPCountry
import com.lokalise.sdk.LokaliseContextWrapper
import com.elvotra.route220.R
import com.elvotra.route220.models.responses.user.RegisterData
import java.io.IOException
import kotlinx.android.synthetic.main.activity_country.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class CountryActivity : AppCompatActivity(), KodeinAware {

    private val TAG = "CountryActivity";
    /**
     * Stays null unless the "registerData" extra held JSON that Gson could parse; its nullness
     * picks the continue branch.
     */
    private var registerData : RegisterData? = null;
    /**
     * Taken from the "code" extra; it is copied only into a RegisterData that this screen creates
     * itself.
     */
    private var code : String? = null;
    private var privateUser = false;

    override val kodein: Kodein by closestKodein();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        // The label shows only the country name; refreshView is called afterwards so the view
        // already on screen uses the new generator.
        countryPicker.cpViewHelper.cpViewConfig.viewTextGenerator = { cpCountry: CPCountry ->
            cpCountry.name
        }
        countryPicker.cpViewHelper.refreshView();
        countryPicker.cpViewHelper.cpDialogConfig.setShowFullScreen(true);

        val regdata = intent.getStringExtra("registerData")
        if (regdata != null){
            try {
                registerData = Gson().fromJson<RegisterData>(regdata, RegisterData::class.java);
            } catch (e : Exception){
                e.printStackTrace();
            }
        }

        val co = intent.getStringExtra("code")
        if(co != null){
            code = co;
        }
        privateUser = intent.getBooleanExtra("privateUser", false);

        initToolbar();

        continue_btn.setOnClickListener {
            // No incoming data means a new registration, which goes to RegisterActivity; otherwise
            // the existing data goes on to AgreementsActivity.
            if(registerData == null) {
                registerData = RegisterData();
                // Stores the two-letter code of the selected country, or "IT" when nothing is
                // selected.
                registerData?.countryCode = (countryPicker.cpViewHelper.selectedCountry.value as CPCountry?)?.alpha2 ?: "IT";
                // Only a new RegisterData gets the code; in the else branch, incoming data keeps
                // whatever code it already had.
                registerData?.code = this.code;
                try {
                    val regdata = Gson().toJson(this.registerData, RegisterData::class.java)
                    val loginIntent = Intent(this.baseContext, RegisterActivity::class.java);
                    // REORDER_TO_FRONT brings an existing RegisterActivity forward instead of
                    // stacking a new one; finish() then removes this screen from the back stack.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    loginIntent.putExtra("registerData", regdata);
                    startActivity(loginIntent);
                    finish();
                } catch (e: IOException) {
                    e.printStackTrace();
                }
            }
            else{
                // Only countryCode is overwritten; all other fields of the incoming data are
                // passed on as received.
                registerData?.countryCode = (countryPicker.cpViewHelper.selectedCountry.value as CPCountry?)?.alpha2 ?: "IT";
                try {
                    val regdata = Gson().toJson(this.registerData, RegisterData::class.java)
                    val loginIntent = Intent(this.baseContext, AgreementsActivity::class.java);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    loginIntent.putExtra("registerData", regdata);
                    startActivity(loginIntent);
                    finish();
                } catch (e: IOException) {
                    e.printStackTrace();
                }
            }

        }

        login_btn.setOnClickListener {
            try{
                val loginIntent = Intent(this, LoginActivity::class.java);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(loginIntent);
                finish();
            }catch (e : Exception){
                e.printStackTrace();
            }
        };
    }

    private fun initToolbar() {
        // The title is set only when a "toolbar" extra is present; otherwise the layout's title
        // stays.
        if(getToolbarTitle() != null) {
            tabsToolbar.title = getToolbarTitle();
        }
        tabsToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24);
        // The close icon behaves exactly like the system back action.
        tabsToolbar.setNavigationOnClickListener { onBackPressed(); };
    }

    private fun getToolbarTitle(): String?{
        return intent.getStringExtra("toolbar");
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context with Lokalise makes this activity's resources resolve through
        // it; the !! throws if the framework passes null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))

    }
}
