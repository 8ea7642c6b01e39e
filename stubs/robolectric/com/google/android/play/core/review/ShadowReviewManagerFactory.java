// Stand-in for a device that has the Play Store (the host's part): a Robolectric shadow.
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device with the Play Store: the review library's own fake answers the review request. */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
