/*
 * Shows a read-only preview of one reflection together with the description of its ray, built from
 * the Ray and Reflection that newInstance stores in the fragment arguments. onCreate reads them
 * back, onCreateView fills the two description views and wires their tag clicks to
 * Utils.performTagClick, and onActivityCreated loads the preview media once the views exist.
 * Tapping the preview finishes the host activity, and onDestroy passes mContext to
 * Utils.cleanupContextTasks.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PreviewFragment extends Fragment {
    private static final String ARG_SHOW_DESCRIPTION = "SHOW_DESCRIPTION";

    /**
     * Created once per fragment and handed to Utils.cleanupContextTasks in onDestroy.
     */
    private Context mContext = new FragmentContext();
    private Ray mRay;
    private Reflection mReflection;
    private boolean mShowDescription;
    private ReflectionPreviewView mReflectionPreview;
    private CustomTextView mRayDescription;
    private CustomTextView mReflectionDescription;

    public PreviewFragment() {
    }

    /**
     * Use this factory rather than the empty constructor: onCreateView and onActivityCreated read
     * fields of mRay and mReflection, which are only set from these arguments.
     */
    static PreviewFragment newInstance(Ray ray, Reflection reflection, boolean showDescription) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("RAY", ray);
        args.putSerializable("REFLECTION", reflection);
        args.putBoolean(ARG_SHOW_DESCRIPTION, showDescription);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive fragment recreation, so reading them here also restores the state
        // after a configuration change.
        Bundle args = getArguments();
        if (args != null) {
            mRay = (Ray) args.getSerializable("RAY");
            mReflection = (Reflection) args.getSerializable("REFLECTION");
            mShowDescription = args.getBoolean(ARG_SHOW_DESCRIPTION);
        }
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preview, container, false);

        mRayDescription = rootView.findViewById(R.id.ray_description);
        mReflectionDescription = rootView.findViewById(R.id.reflection_description);
        mReflectionPreview = rootView.findViewById(R.id.reflection_preview);

        CustomTextView.OnTagClickListener textTagClickListener = new CustomTextView.OnTagClickListener() {
            @Override
            public void onClick(View view, TextTag textTag) {
                Utils.performTagClick(PreviewFragment.this, textTag);
            }
        };

        mRayDescription.setTypes(0);
        mRayDescription.setText(mRay.description);
        // An empty or null ray description hides the view entirely (GONE) so it takes no space.
        mRayDescription.setVisibility(TextUtils.isEmpty(mRay.description) ? View.GONE : View.VISIBLE);
        mRayDescription.setOnTagClickListener(textTagClickListener);

        mReflectionDescription.setTypes(0);
        mReflectionDescription.setText(mReflection.description);
        // The reflection description needs both a non-empty text and showDescription set to true;
        // for example showDescription false hides it even when the text is present.
        mReflectionDescription.setVisibility(TextUtils.isEmpty(mReflection.description) || !mShowDescription ? View.GONE : View.VISIBLE);
        mReflectionDescription.setOnTagClickListener(textTagClickListener);

        mReflectionPreview.setType(ReflectionPreviewView.PreviewType.FIXED_HEIGHT);
        mReflectionPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // The click can arrive after the fragment is detached, when getActivity returns
                // null.
                if (activity == null) {
                    return;
                }

                activity.finish();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so mReflectionPreview is already bound when the preview is
        // applied.
        mReflectionPreview.apply(null, mReflection.getReflectionPreview(), mReflection.media_type, mReflection.style_id);
    }
}
