/*
 * Opens another app with the stored phone number filled in: action 0 starts the dialer with a tel:
 * URI, and any other value starts a messaging app with an smsto: URI and a fixed body text. A
 * launch that throws, such as when no app can take the intent, is swallowed, so the click then
 * does nothing.
 */
package app.kiosk;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import mx.com.sellero.cati.Perdido;

/* Botón del aviso de equipo extraviado: 0 abre el marcador, otro valor abre un SMS. */
public final class DialerSmsClickListener implements View.OnClickListener {
    /**
     * Chooses the action in onClick: 0 dials and every other value sends a message.
     */
    public final int actionType;
    public final Perdido activity;
    /**
     * Put straight after the URI scheme with no checks, so an empty value opens the app with no
     * number.
     */
    public final String phone;

    public DialerSmsClickListener(Perdido act, String phone, int action) {
        this.actionType = action;
        this.activity = act;
        this.phone = phone;
    }

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0: {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                } catch (Exception ignore) {
                }
                return;
            }
            default: {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)).putExtra("sms_body", "Encontré este equipo de la empresa."));
                } catch (Exception ignore) {
                }
            }
        }
    }
}
