/*
 * Lets the user edit a ray's interaction and privacy options through checkboxes. The constructor
 * shows only the options that apply to the ray's type and identity mode, and checks each box as
 * the inverse of the ray's matching negative flag. A dismiss listener writes all six boxes back
 * into the same Ray object, so the caller sees the changes after the dialog closes.
 */
package com.melmero.reflective;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class RayOptionsDialog extends Dialog {
    private Ray mRay;

    private View mInteractionsLayout;
    private CustomCheckBox mCanShare;
    private CustomCheckBox mCanComment;
    private CustomCheckBox mCanReflect;
    private CustomCheckBox mOnlyAllowNearby;
    private View mPrivacyLayout;
    private CustomCheckBox mShowUsername;
    private CustomCheckBox mShowAvatar;

    public RayOptionsDialog(Context context, Ray ray, int identityMode) {
        super(context);
        setContentView(R.layout.dialog_ray_options);

        mInteractionsLayout = findViewById(R.id.interactions_layout);
        mCanShare = findViewById(R.id.can_share);
        mCanComment = findViewById(R.id.can_comment);
        mCanReflect = findViewById(R.id.can_reflect);
        mOnlyAllowNearby = findViewById(R.id.only_allow_nearby);
        mPrivacyLayout = findViewById(R.id.privacy_layout);
        mShowUsername = findViewById(R.id.show_username);
        mShowAvatar = findViewById(R.id.show_avatar);

        mRay = ray;

        // Visibility by type: type 0 shows share and comment, type 1 shows all four, type 2 shows
        // comment only, and any other type shows none.
        mCanShare.setVisibility(mRay.type == 0 || mRay.type == 1 ? View.VISIBLE : View.GONE);
        mCanComment.setVisibility(mRay.type == 0 || mRay.type == 1 || mRay.type == 2 ? View.VISIBLE : View.GONE);
        mCanReflect.setVisibility(mRay.type == 1 ? View.VISIBLE : View.GONE);
        mOnlyAllowNearby.setVisibility(mRay.type == 1 ? View.VISIBLE : View.GONE);

        // The interactions section is hidden whenever none of its four boxes is visible.
        mInteractionsLayout.setVisibility(mCanShare.getVisibility() == View.VISIBLE || mCanComment.getVisibility() == View.VISIBLE
                || mCanReflect.getVisibility() == View.VISIBLE || mOnlyAllowNearby.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // Username and avatar choices appear only for types 0 and 1, and only if Utils allows
        // hiding identity in this mode.
        boolean isHiddenAvatarAvailable = (mRay.type == 0 || mRay.type == 1)
                && Utils.getHideIdentityVisibility(identityMode);
        mShowUsername.setVisibility(isHiddenAvatarAvailable ? View.VISIBLE : View.GONE);
        mShowAvatar.setVisibility(isHiddenAvatarAvailable ? View.VISIBLE : View.GONE);

        mPrivacyLayout.setVisibility(isHiddenAvatarAvailable ? View.VISIBLE : View.GONE);

        mCanShare.setChecked(!mRay.no_share);
        mCanComment.setChecked(!mRay.no_comment);
        mCanReflect.setChecked(!mRay.no_reflect);
        mOnlyAllowNearby.setChecked(!mRay.accept_from_anywhere);
        mShowUsername.setChecked(!mRay.hide_username);
        mShowAvatar.setChecked(!mRay.hide_avatar);

        // Write the chosen options back to the ray
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Every flag is written back, including those of hidden boxes; those boxes keep
                // the state set from the ray, so their values come back unchanged.
                mRay.no_share = !mCanShare.isChecked();
                mRay.no_comment = !mCanComment.isChecked();
                mRay.no_reflect = !mCanReflect.isChecked();
                mRay.accept_from_anywhere = !mOnlyAllowNearby.isChecked();
                mRay.hide_username = !mShowUsername.isChecked();
                mRay.hide_avatar = !mShowAvatar.isChecked();
            }
        });
    }
}
