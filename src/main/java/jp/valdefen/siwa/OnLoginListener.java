/*
 * Receives a login result code and non-null message; @Keep preserves it during shrinking.
 */
package jp.valdefen.siwa;

import android.support.annotation.Keep;

import org.jetbrains.annotations.NotNull;

@Keep
public interface OnLoginListener {
    @Keep
    void onLogin(int resultCode, @NotNull String message);
}
