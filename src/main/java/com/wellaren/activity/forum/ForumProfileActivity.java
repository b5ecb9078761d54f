package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** Opens with its title; nothing in the app says more of this screen. */
public class ForumProfileActivity extends AppCompatActivity {
}
