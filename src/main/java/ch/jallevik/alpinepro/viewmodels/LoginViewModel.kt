/*
 * Handles a login: it checks the entered credentials, asks the server for account info and
 * registers a push messaging token, publishing the results through LiveData. getAccountInfo checks
 * email, password and tenant, then builds an auth token from email and password and calls UserApi
 * off the main thread. The result comes back on the main thread to onGetAccountInfoSuccess or
 * onGetAccountInfoError, which set isAuthenticated, checkingCredentials and errorCode.
 * registerFirebaseMessagingToken uses the same email, password and tenant, so those fields must be
 * filled in before it runs. onCleared disposes both pending requests.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData

import ch.jallevik.alpinepro.models.AccountInfo
import ch.jallevik.alpinepro.network.UserApi
import ch.jallevik.alpinepro.utils.ErrorCodes
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject

import okhttp3.ResponseBody

import retrofit2.HttpException

class LoginViewModel : BaseViewModel() {
  @Inject
  lateinit var api: UserApi

  /**
   * This is only assigned on a successful, enabled login; reading it before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var accountInfo: AccountInfo
  var registeredToken: String? = null

  private var subscriptionGetAccountInfo: Disposable? = null
  private var subscriptionSendFirebaseMessagingToken: Disposable? = null

  var email: String = ""
  var password: String = ""
  var tenant: String = ""
  var checkingCredentials: MutableLiveData<Boolean> = MutableLiveData()
  var isAuthenticated: MutableLiveData<Boolean> = MutableLiveData()
  var errorCode: MutableLiveData<ErrorCodes> = MutableLiveData()
  var errorMessage: String = ""
  var isTokenRegistered: MutableLiveData<Boolean> = MutableLiveData()

  fun getAccountInfo()
  {
    // Only the first empty field is reported and no request is sent. For example, if email and
    // tenant are both empty, the result is EMAIL_EMPTY alone.
    if (email.isEmpty()) {
      errorCode.value = ErrorCodes.EMAIL_EMPTY
      return
    }
    if (password.isEmpty()) {
      errorCode.value = ErrorCodes.PASSWORD_EMPTY
      return
    }
    if (tenant.isEmpty()) {
      errorCode.value = ErrorCodes.TENANT_EMPTY
      return
    }

    // Assigning a new request replaces the stored Disposable, so onCleared disposes only the
    // latest one.
    subscriptionGetAccountInfo =
      api.getAccountInfo(Helpers.getAuthToken(email, password), tenant)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { checkingCredentials.value = true }
        .doOnTerminate {}
        .subscribe(
          { accountInfo: AccountInfo -> onGetAccountInfoSuccess(accountInfo) },
          { error: Throwable -> onGetAccountInfoError(error) }
        )
  }

  fun registerFirebaseMessagingToken(token: String?)
  {
    // A null or empty token counts as registered with no network call, so observers waiting on
    // isTokenRegistered still go on.
    if (token == null || token.isEmpty()) {
      this.isTokenRegistered.value = true
      return
    }

    this.subscriptionSendFirebaseMessagingToken =
      api.sendFirebaseMessagingToken(Helpers.getAuthToken(email, password), tenant, token)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe {}
        .doOnTerminate {}
        .subscribe(
          { body: ResponseBody? ->
            this.registeredToken = token
            // registeredToken is set only on success, while isTokenRegistered becomes true whether
            // the request succeeds or fails.
            this.isTokenRegistered.value = true
          },
          { error: Throwable ->
            this.isTokenRegistered.value = true
          }
        )

  }

  private fun onGetAccountInfoSuccess(accountInfo: AccountInfo)
  {

    // User has disabled mobile app access
    if (!accountInfo.isMobileAppEnabled) {
      // A disabled account is reported as an error, and accountInfo keeps its previous state.
      errorCode.value = ErrorCodes.MOBILE_ACCESS_DISABLED
      isAuthenticated.value = false
      checkingCredentials.value = false

      return
    }

    // Keep the account info of the logged in user
    this.accountInfo = accountInfo

    isAuthenticated.value = true
  }

  private fun onGetAccountInfoError(error: Throwable)
  {
    isAuthenticated.value = false
    checkingCredentials.value = false

    // For example, HTTP 401 maps to HTTP_UNAUTHORIZED and 500 to HTTP_UNKNOWN. Connect and timeout
    // errors both become NO_CONNECTION, and any other Throwable leaves errorCode unchanged.
    // errorMessage is only updated for HTTP errors.
    if (error is UnknownHostException) {
      errorCode.value = ErrorCodes.UNKNOWN_HOST
    } else if (error is HttpException) {
      errorMessage = error.localizedMessage
      errorCode.value = when (error.code()) {
        HttpURLConnection.HTTP_UNAUTHORIZED -> ErrorCodes.HTTP_UNAUTHORIZED
        HttpURLConnection.HTTP_NOT_FOUND -> ErrorCodes.HTTP_NOT_FOUND
        else -> ErrorCodes.HTTP_UNKNOWN
      }
    } else if (error is ConnectException) {
      errorCode.value = ErrorCodes.NO_CONNECTION
    } else if (error is SocketTimeoutException) {
      errorCode.value = ErrorCodes.NO_CONNECTION
    }
  }

  override fun onCleared()
  {
    super.onCleared()
    subscriptionGetAccountInfo?.dispose()
    subscriptionSendFirebaseMessagingToken?.dispose()
  }
}
