package com.wellebex.khylib.picture.activity;

/**
 * Stand-in for the account-opening SDK's ID-card camera screen used below Android 7 (not served by
 * any registry): the same as the CameraActivity stand-in.
 */
public class CardCameraActivity extends CameraActivity {
}
