/*
 * Hides how the privacy screen is opened; ActivityPresenter does it by starting an activity.
 */
package com.obrinex.gdpr;

import android.os.Bundle;

interface Presenter {

    void showPrivacyContent(Bundle extras);
}
