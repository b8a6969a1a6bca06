/*
 * Shows a token waiting for out-of-band registration, with its serial, name and registration
 * domain, and lets the user register it or cancel. The token arrives as a Serializable argument,
 * is read in onCreate and is shown in onCreateView, which also takes over the activity's toolbar.
 * Register runs MyAsyncTask with the token's registration URL, sid and pn, and the response
 * handler builds a Token from the returned JSON and adds it to MainActivity. Both buttons close
 * the page through MainActivity's back handling rather than by dismissing a dialog.
 */
package com.raldenor.andmob5.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.model.TokenRegistration;
import com.raldenor.andmob5.threads.AsyncTaskResponse;
import com.raldenor.andmob5.threads.MyAsyncTask;
import com.raldenor.andmob5.util.UrlUtils;
import com.raldenor.andmob5.util.UtilsYang;

import java.lang.ref.WeakReference;

public class OOBARegistrationFragment extends DialogFragment
        implements View.OnClickListener{
    /**
     * Argument key shared by newInstance and onCreate.
     */
    private static final String ARG_TOKEN = "token";

    /**
     * Stays null when the fragment has no arguments, and onCreateViewData then leaves the text
     * views as inflated.
     */
    private TokenRegistration token;

    private Button btnCancel;
    private Button btnRegister;
    private TextView tvOobaTokenSn;
    private TextView tvOobaTokenName;
    private TextView tvOobaTokenDomain;

    public static final String TAG = OOBARegistrationFragment.class.getSimpleName();

    private static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment .
     */
    public static OOBARegistrationFragment newInstance(TokenRegistration tokenToRegister) {
        OOBARegistrationFragment fragment = new OOBARegistrationFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TOKEN, tokenToRegister);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            token = (TokenRegistration) getArguments().getSerializable(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_ooba_registration,
                container,
                false);

        tvOobaTokenSn = (TextView) rootView.findViewById(R.id.tv_ooba_token_sn);
        tvOobaTokenName = (TextView) rootView.findViewById(R.id.tv_ooba_token_name);
        tvOobaTokenDomain = (TextView) rootView.findViewById(R.id.tv_ooba_token_domain);

        btnRegister = (Button) rootView.findViewById(R.id.bt_register_ooba);
        btnCancel = (Button) rootView.findViewById(R.id.bt_cancel_ooba);

        btnRegister.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The views must be looked up before onCreateViewData fills them in.
        onCreateViewData();

        initToolbar();

        return rootView;
    }

    private void onCreateViewData() {
        if (token != null) {
            tvOobaTokenSn.setText(token.getSerialN());
            tvOobaTokenName.setText(token.getName());
            // Only the domain part of the registration URL is shown, as UrlUtils.domain extracts
            // it.
            tvOobaTokenDomain.setText(UrlUtils.domain(token.getRegURL()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; clicks from other views are ignored.
        switch (v.getId()) {
            case R.id.bt_register_ooba:
                onClickBtnRegister(v);
                break;
            case R.id.bt_cancel_ooba:
                onClickBtnCancel(v);
                break;
        }
    }

    private void onClickBtnCancel(View v) {
        LOGD("Cancel button be clicked.");

        this.dismiss();
    }

    /**
     * Overrides dismiss without calling super, so both Cancel and the register path close the page
     * as a back press instead.
     */
    @Override
    public void dismiss() {
        // Closes this page through MainActivity's back handling.
        MainActivity.context.onBackPressed();
    }

    private void onClickBtnRegister(View v) {
        LOGD("Register button be clicked.");

        // The task holds the activity weakly and passes it back to processFinish; the arguments
        // are the task name followed by the registration URL, sid and pn.
        new MyAsyncTask(new WeakReference<AppCompatActivity>((AppCompatActivity) getActivity()), new AsyncTaskResponse<String>() {
            @Override
            public void processFinish(String output, Activity activity) {

                LOGD("OOBA registration response: " + output);
                // A null output is shown as a generic registration failure.
                if (output == null) {
                    Toast.makeText(activity
                            , R.string.failed_register_ooba
                            , Toast.LENGTH_LONG).show();
                    return;
                }

                // Output that doesn't start with "{" is not treated as JSON, and the text itself
                // is shown as the message.
                if (!output.startsWith("{")) {
                    Toast.makeText(activity
                            , output
                            , Toast.LENGTH_LONG).show();
                    return;
                }

                Token t = null;

                // A parse exception ends handling with its message in a toast; a null result from
                // the parser shows the raw output instead.
                try {
                    t = UtilsYang.parseJSONStringToToken(output, activity);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Failed to parse JSON of OOBA response.", e);
                    Toast.makeText(activity
                            , e.getMessage()
                            , Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                if (t == null) {
                    Log.e(getClass().getSimpleName(), "Failed to parse JSON of OOBA response.");
                    Toast.makeText(activity
                            , output
                            , Toast.LENGTH_LONG).show();
                    return;
                }

                // The token is marked REGISTERED before MainActivity adds it.
                t.setStatus_in_app(Token.REGISTERED);
                ((MainActivity) activity).addToken(t);
                Toast.makeText(activity
                        , R.string.success
                        , Toast.LENGTH_LONG)
                        .show();
            }
        }).execute("OobaNewRegisterTask",
        token.getRegURL(),
        token.getSid(),
        token.getPn());

        // The page closes right after the task starts, so the response is handled later with the
        // activity the task passes in, not with this fragment's views.
        this.dismiss();
    }

    private void initToolbar() {
        // The toolbar belongs to the activity, so the title, back arrow and hidden menu items set
        // here change the shared toolbar.
        Toolbar tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        tb.setTitle(getString(R.string.register_ooba_dialog_title));
        tb.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View v) {
                MainActivity.context.onBackPressed();
            }
        });

        Menu menu = tb.getMenu();
        // Hides every menu item; the loop is skipped when none are visible.
        if (menu.hasVisibleItems()) {
            for (int i = 0; i < menu.size(); ++i) {
                menu.getItem(i).setVisible(false);
            }
        }
    }


}
