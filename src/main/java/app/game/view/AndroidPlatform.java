package app.game.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import b.a.a.NotSupportedException;
import org.microemu.a.a.h;
import org.microemu.b.f;

final class AndroidPlatform implements org.microemu.b.d {
   final GameActivity activity;
   private f settings;
   private org.microemu.b.b_2 audio;
   private org.microemu.b.e display;

   /**
    * Settings, audio and display are created once, and the getters always return these same
    * instances.
    */
   AndroidPlatform(GameActivity activity) {
      this.activity = activity;
      this.settings = new h();
      this.audio = new org.microemu.a.a.c_2(this);
      this.display = new org.microemu.a.a.f(activity.getResources().getDisplayMetrics());
   }

   @Override
   public final InputStream a(String path) {
      InputStream stream = null;

      try {
         // Asset paths are relative, so a leading slash is removed.
         if(path.startsWith("/")) {
            stream = this.activity.getAssets().open(path.substring(1));
         } else {
            // A relative name is an asset-root name.
            stream = this.activity.getAssets().open(path);
         }
      } catch (IOException exception) {
         // On a read failure the error is logged and null is returned.
         org.microemu.log.Logger.error(exception);
      }

      return stream;
   }

   @Override
   public final f a() {
      return this.settings;
   }

   @Override
   public final org.microemu.b.b_2 b() {
      return this.audio;
   }

   @Override
   public final boolean b(String url) throws NotSupportedException {
      boolean opened = true;

      try {
         // Opens the URL with ACTION_VIEW. When no activity can handle it, NotSupportedException
         // is thrown. Otherwise the method returns true.
         this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
      } catch (ActivityNotFoundException exception) {
         throw new NotSupportedException();
      }

      return opened;
   }

   @Override
   public final org.microemu.b.e c() {
      return this.display;
   }
}
