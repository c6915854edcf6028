// Stand-in for the device's credential service behind sign-in (android.credentials.CredentialManager),
// which the JVM host lacks: a Robolectric shadow, registered for every run in robolectric.properties.
// It is signed in to no account, so every request answers "no credential".
package app.stubs

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class NoAccountCredentials {
    /**
     * Every request is answered with no credential, and the request and cancellation signal are
     * ignored; the platform service asks the device's credential providers instead.
     */
    @Implementation
    fun getCredential(c: Context, r: GetCredentialRequest, s: CancellationSignal?, e: Executor, back: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) =
        e.execute { back.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account")) }
}
