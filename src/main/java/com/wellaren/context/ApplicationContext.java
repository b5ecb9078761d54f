/*
 * Creates the app-wide objects once per process and keeps them in public fields, which screens
 * reach by casting getApplicationContext(). Fresco is set up first. The theme and the account
 * service are then built from resources, the latter around the single ForumModule, and the
 * credential store opens its preferences.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.service.AccountService;
import com.wellaren.theme.ThemeManager;
import com.wellaren.util.CredentialStore;

public class ApplicationContext extends Application {
	public ThemeManager themeManager;
	public AccountService accountService;
	public CredentialStore credentialStore;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
		themeManager = new ThemeManager(getResources());
		accountService = new AccountService(new ForumModule(getResources()));
		credentialStore = new CredentialStore(this);
	}
}
