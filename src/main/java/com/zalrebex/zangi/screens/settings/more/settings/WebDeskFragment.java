/*
 * Shows a screen with one scan-code row that leads to CaptureCameraActivity. The constructor only
 * builds two path strings, and onResume adds nothing beyond the superclass.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CaptureCameraActivity;

public class WebDeskFragment extends BaseScreenFragment {

    public WebDeskFragment() {
        // User data file paths; computed here but not used further
        String fileDes = CoreServiceImpl.rootDir + "/" + ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()) + "userdata.txt.gz";
        String fileDs = CoreServiceImpl.rootDir + "/" + ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()) + "userdata.txt";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.web_desk_layout, container, false);
         RelativeLayout scanCodeContainer = (RelativeLayout) view.findViewById(R.id.scan_code_container);
         // Opens the code scanner right away if permission is already granted, otherwise after it is granted
         scanCodeContainer.setOnClickListener(v -> {
                 // The result is a boxed Boolean that is unboxed in the check below. The callback
                 // receives the grant outcome separately.
                 Boolean isCameraPermissionGranted = PermissionUtils.checkPermission(getContext(), 1002, true, (permissions, isGrantedSuccess) -> {
                     if (!isGrantedSuccess) {
                         return;
                     }
                     startActivity(new Intent(getActivity(), CaptureCameraActivity.class));
                 });
                 if (isCameraPermissionGranted) {
                     startActivity(new Intent(getActivity(), CaptureCameraActivity.class));
                 }
         });
         return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
