/*
 * A spyglass mention span whose click opens the profile screen when the mention is a SimpleUser;
 * other mention types ignore the click. The Parcelable CREATOR rebuilds spans through the Parcel
 * constructor, so they can be restored from a parcel.
 */
package com.zennerix.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.profile.ProfileActivity;

public class TagSpan extends MentionSpan {

    /**
     * Parcelable requires a static field with exactly this name to recreate instances.
     */
    public static final Parcelable.Creator<TagSpan> CREATOR = new Parcelable.Creator<TagSpan>() {
        @Override
        public final TagSpan createFromParcel(Parcel parcel) {
            return new TagSpan(parcel);
        }

        @Override
        public final TagSpan[] newArray(int size) {
            return new TagSpan[size];
        }
    };

    public TagSpan(Mentionable mentionable) {
        super(mentionable);
    }

    public TagSpan(Mentionable mentionable, MentionSpanConfig spanConfig) {
        super(mentionable, spanConfig);
    }

    public TagSpan(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void onClick(@NonNull View view) {
        if (getMention() instanceof SimpleUser) {
            ProfileActivity.start(view.getContext(), (SimpleUser) getMention());
        }
    }
}
