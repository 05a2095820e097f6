/*
 * Signs the driver in, in two chained server calls. Log in sends the typed credentials through
 * AuthPresenter.login. Its success callback passes the new access token to
 * CommonPresenter.getInitialState, and only that call's success opens MainActivity and closes this
 * screen. The progress view shown on the tap stays up across both calls; whichever callback ends
 * the chain hides it. The other interface callbacks have empty bodies because this screen makes no
 * forgot-password, token-renewal or place-lookup calls.
 */
package com.caltelin.driverapp.auth.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltelin.driverapp.auth.models.LoginResponse;
import com.caltelin.driverapp.auth.presenter.AuthPresenter;
import com.caltelin.driverapp.common.activities.BaseActivity;
import com.caltelin.driverapp.common.activities.MainActivity;
import com.caltelin.driverapp.common.models.MobileState;
import com.caltelin.driverapp.common.models.locationparsing.GoogleAddressPredictions;
import com.caltelin.driverapp.common.models.placesId.GooglePlacesGeocoding;
import com.caltelin.driverapp.common.presenter.CommonPresenter;
import com.caltelin.driverapp.common.utils.UIStyleUtils;
import com.excel.cab9.driversapp.R;

import retrofit2.Response;

/**
 * User name, password and Log in. A successful login fetches the driver's mobile state and then
 * opens MainActivity, handing on the tapped notification's extras; a refused one shows the
 * server's message.
 */
public class LoginActivity extends BaseActivity implements AuthPresenter.ViewInteract, CommonPresenter.viewInteract {

    @BindView(R.id.edit_user_name)
    EditText editUserName;
    @BindView(R.id.edit_password)
    EditText editPassword;
    @BindView(R.id.txt_login_error)
    TextView txtLoginError;
    AuthPresenter mAuthPresenter;
    CommonPresenter mCommonPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // Both presenters get this activity as their context and as their listener, so their
        // answers come back to the callbacks below.
        mAuthPresenter = new AuthPresenter(this, this, getApplicationInstance());
        mCommonPresenter = new CommonPresenter(this, this, getApplicationInstance());
    }

    @OnClick(R.id.btn_login)
    void login() {
        // Only the user name is trimmed, so a password with leading or trailing spaces is sent
        // exactly as typed.
        String userName = editUserName.getText().toString().trim();
        String password = editPassword.getText().toString();
        // The previous attempt's error is hidden before the new request, so an old message never
        // sits beside a pending one.
        txtLoginError.setVisibility(View.GONE);
        UIStyleUtils.getInstance().showProgressingView(this);
        mAuthPresenter.login(userName, password);
    }

    /**
     * The same text appears twice: in the inline error line, which stays until the next tap, and
     * as a banner toast.
     */
    void showError(String message) {
        txtLoginError.setText(message);
        txtLoginError.setVisibility(View.VISIBLE);
        UIStyleUtils.showBannerToast(this, message);
    }

    @Override
    public void onSuccessLogin(Response<LoginResponse> response) {
        // The body cannot be null here, because AuthPresenter calls onSuccessLogin only for a
        // successful response with a body. The login is already saved, and the progress view stays
        // up until getInitialState answers.
        mCommonPresenter.getInitialState(response.body().getAccessToken());
    }

    @Override
    public void onFailureLogin(String errorCode, String message) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        showError(message);
    }

    @Override
    public void onSuccessInitialState(Response<MobileState> response) {
        UIStyleUtils.getInstance().hideProgressingView(this);
        // When this screen was not opened from a notification, the forwarded bundle is null, and
        // MainActivity receives a null extra under the same key.
        startActivity(new Intent(this, MainActivity.class).putExtra("notification_intent", getIntent().getBundleExtra("notification_intent")));
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }

    @Override
    public void onFailureInitialState() {
        UIStyleUtils.getInstance().hideProgressingView(this);
        // This failure carries no server text, so the generic message is shown, although
        // AuthPresenter has already stored the login.
        showError(getString(R.string.common_error_message));
    }

    @Override
    public void onSuccessForgotPwd(String message) {

    }

    @Override
    public void onFailureForgotPwd(String message) {

    }

    @Override
    public void onFinishNewToken(String newToken) {

    }

    @Override
    public void onSuccessGoogleGeoCoding(GooglePlacesGeocoding googlePlacesGeocoding) {

    }

    @Override
    public void onSuccessGooglePredictions(GoogleAddressPredictions predictions) {

    }

    @Override
    public void onGooglePredictionsFailure(String apiStatus) {

    }
}
