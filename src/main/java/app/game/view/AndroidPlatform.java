/*
 * Adapts a game activity to the MicroEmulator EmulatorContext. Resource lookups are served from
 * the app's assets, and URL requests are handed to other Android activities. The emulator's input
 * method, display and font manager are exposed as single shared instances built in the
 * constructor.
 */
package app.game.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import b.a.a.ConnectionNotFoundException;
import org.microemu.android.device.AndroidDeviceDisplay;
import org.microemu.android.device.AndroidFontManager;
import org.microemu.android.device.AndroidInputMethod;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;

final class AndroidPlatform implements EmulatorContext {
   /**
    * Used for asset access, for starting activities in platformRequest, and for display metrics in
    * the constructor.
    */
   final GameActivity activity;
   private InputMethod inputMethod;
   private DeviceDisplay deviceDisplay;
   private FontManager fontManager;

   /**
    * The input method, device display and font manager are created once, and the getters always
    * return these same instances.
    */
   AndroidPlatform(GameActivity activity) {
      this.activity = activity;
      this.inputMethod = new AndroidInputMethod();
      // The display is given this context rather than the activity.
      this.deviceDisplay = new AndroidDeviceDisplay(this);
      this.fontManager = new AndroidFontManager(activity.getResources().getDisplayMetrics());
   }

   @Override
   public final InputStream getResourceAsStream(String path) {
      InputStream stream = null;

      try {
         // AssetManager names are relative to the asset root, so a leading slash is dropped:
         // "/img/a.png" opens "img/a.png".
         if(path.startsWith("/")) {
            stream = this.activity.getAssets().open(path.substring(1));
         } else {
            // A relative name is an asset-root name.
            stream = this.activity.getAssets().open(path);
         }
      } catch (IOException exception) {
         // A missing or unreadable asset is only logged, and the method then returns null, so
         // callers must check the result.
         org.microemu.log.Logger.error(exception);
      }

      return stream;
   }

   @Override
   public final InputMethod getDeviceInputMethod() {
      return this.inputMethod;
   }

   @Override
   public final DeviceDisplay getDeviceDisplay() {
      return this.deviceDisplay;
   }

   @Override
   public final boolean platformRequest(String url) throws ConnectionNotFoundException {
      try {
         // Opens the URL with ACTION_VIEW. When no activity can handle it,
         // ConnectionNotFoundException is thrown. Otherwise the method returns true.
         this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException exception) {
         throw new ConnectionNotFoundException();
      }

      return true;
   }

   @Override
   public final FontManager getDeviceFontManager() {
      return this.fontManager;
   }
}
