/*
 * Checks which Android permissions PermissionService asks for per PermissionEnum, and its
 * per-permission record of a shown prompt. requested calls checkPermission and returns the
 * permissions Robolectric saw requested. The SDK level is changed by reflection to compare the
 * storage permissions asked for before and after media permissions exist, and the service's static
 * instance is reset around that change.
 */
package com.fenridor.uniplugin.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.fenridor.uniplugin.nativemethod.GtNativeMethodModule;

import io.dcloud.feature.uniapp.UniHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionServiceTest {

    final UniHostActivity host = Robolectric.buildActivity(UniHostActivity.class).setup().get();

    String[] requested(PermissionEnum pe) {
        // The request code is not checked; only the requested permission names are returned.
        PermissionService.get().checkPermission(host, pe, 1);
        return shadowOf(host).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void storagePermissionsFollowTheSdk() {
        // At the test's default SDK, TAKE_PHOTO asks for the camera and the media-images
        // permission.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, requested(PermissionEnum.TAKE_PHOTO));
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // READ_MEDIA_IMAGES alone satisfies WRITE_READ but not TAKE_PHOTO, which also needs
        // CAMERA.
        assertTrue(PermissionService.get().isUsagePermission(host, PermissionEnum.WRITE_READ));
        assertFalse(PermissionService.get().isUsagePermission(host, PermissionEnum.TAKE_PHOTO));

        int sdk = Build.VERSION.SDK_INT;
        // The cached instance is cleared so the next get() does not reuse one built under the
        // other SDK level. The finally block restores both SDK_INT and the cleared instance, so
        // later tests see the real SDK and get a fresh service.
        ReflectionHelpers.setStaticField(PermissionService.class, "service", null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    requested(PermissionEnum.WRITE_READ));
            // At S_V2 the old storage pair is required, and the earlier READ_MEDIA_IMAGES grant no
            // longer counts.
            assertFalse(PermissionService.get().isUsagePermission(host, PermissionEnum.WRITE_READ));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(PermissionService.class, "service", null);
        }
    }

    @Test
    public void promptShownFlagIsKeptPerPermission() {
        PermissionCallback refuse = new AbsPermissionCallback() {
            public void allow() { }
        };
        GtNativeMethodModule.mSharedPref = null; // as at app start
        PermissionUtils.checkPermission(host, PermissionEnum.CAMERA, JSON.parseObject("{}"), refuse, 1);
        // Only CAMERA is marked as prompted and every other enum value stays false, so the flag is
        // kept per permission.
        assertTrue(PermissionService.get().isShowPermissionDialog(PermissionEnum.CAMERA));
        for (PermissionEnum other : new PermissionEnum[]{PermissionEnum.LOCATION, PermissionEnum.CAMERA_MICROPHONE,
                PermissionEnum.PHONE, PermissionEnum.WRITE_READ, PermissionEnum.TAKE_PHOTO}) {
            assertFalse(other.name(), PermissionService.get().isShowPermissionDialog(other));
        }
    }
}
