// Stands in for the Google Drive API entry point of play-services-drive, which no registry here
// serves. The app only asks Google Sign-In for the Drive file scope, so only that constant is here.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
}
