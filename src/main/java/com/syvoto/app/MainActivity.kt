package com.syvoto.app

import android.app.Activity

/** The app's launcher activity; the JS UI that it hosts is the Expo host's part. */
class MainActivity : Activity()
