// Replacement for Hawk 1.x: the settings Hawk.init starts; build() makes them current.
package com.orhanobut.hawk;

import android.content.Context;

public class HawkBuilder {

    public enum EncryptionMethod {
        HIGHEST,
        NO_ENCRYPTION
    }

    final Context context;
    String password;
    EncryptionMethod encryptionMethod = EncryptionMethod.NO_ENCRYPTION;
    Storage storage;
    LogLevel logLevel = LogLevel.NONE;
    Parser parser;

    HawkBuilder(Context context) {
        if (context == null) {
            throw new NullPointerException("Context should not be null");
        }
        this.context = context.getApplicationContext();
    }

    public static Storage newSharedPrefStorage(Context context) {
        return new SharedPreferencesStorage(context);
    }

    public HawkBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public HawkBuilder setEncryptionMethod(EncryptionMethod encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
        return this;
    }

    public HawkBuilder setStorage(Storage storage) {
        this.storage = storage;
        return this;
    }

    public HawkBuilder setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public HawkBuilder setParser(Parser parser) {
        this.parser = parser;
        return this;
    }

    public void build() {
        if (encryptionMethod == EncryptionMethod.HIGHEST && (password == null || password.isEmpty())) {
            throw new IllegalStateException("Password cannot be null if encryption mode is highest");
        }
        if (storage == null) {
            storage = newSharedPrefStorage(context);
        }
        // Hawk 1.x falls back to a Gson-based parser when none is set; this stub throws instead.
        if (parser == null) {
            throw new IllegalStateException("A Parser must be set");
        }
        Hawk.start(this);
    }
}
