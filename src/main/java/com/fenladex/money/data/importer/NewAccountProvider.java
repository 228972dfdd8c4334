/*
 * Builds a new account with the stored name and a randomly picked palette colour, for a given or
 * default currency.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.dao.Account;
import com.fenladex.money.ui.RequestCodes;

import java.util.Arrays;
import java.util.Random;

public final class NewAccountProvider extends AccountProvider {
    private String name;

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public Account resolveAccount(String currency) {
        // A fresh Random per call; an empty palette would make nextInt throw
        // IllegalArgumentException.
        int randColorIndex = new Random().nextInt(RequestCodes.INSTANCE.getColors().length);
        int iconColor = RequestCodes.INSTANCE.getColors()[randColorIndex];

        MoneyApp app = MoneyApp.getInstance();
        int color = app.getResources().getColor(iconColor);
        // Masking with 0xFFFFFF drops alpha, so 0xFF3F51B5 formats as "#3F51B5".
        Object[] args = new Object[]{color & 16777215};
        String colorString = String.format("#%06X", Arrays.copyOf(args, args.length));
        // A null currency falls back to the main currency code from app preferences.
        return app.getDatabase().getAccountRepository().buildAccount(name,0, currency == null ?
                        app.getAppPreferences().getMainCurrencyCode() : currency, colorString, false, null, null);
    }

    public NewAccountProvider(String name) {
        super();
        this.name = name;
    }
}
