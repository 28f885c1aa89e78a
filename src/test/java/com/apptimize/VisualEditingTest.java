/*
 * Robolectric tests for the visual-editing pieces. They cover walking a live activity's views into
 * nodes and JSON, resolving property values with overrides, and screenshots. They also cover
 * caching base64 images from payloads and dispatching them, reading and writing gravity bits,
 * density rounding, and wrapping drawables into holders. The SDK state read through Apptimize's
 * static fields is built by TestSdk.setup and cleared in tearDown.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisualEditingTest {
   /**
    * A fixed tree: a LinearLayout holding a TextView with id 1 and gravity RIGHT|BOTTOM, plus a
    * bare View. The JSON and resolver checks read that known gravity back.
    */
   public static class HostActivity extends Activity {
      TextView text;

      @Override
      protected void onCreate(Bundle state) {
         super.onCreate(state);
         LinearLayout layout = new LinearLayout(this);
         text = new TextView(this);
         text.setId(1);
         text.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
         layout.addView(text);
         layout.addView(new View(this));
         setContentView(layout);
      }
   }

   @After
   public void tearDown() {
      TestSdk.reset();
   }

   @Test
   public void resumedActivityIsInspectedDescribedAndShot() throws Exception {
      TestSdk.setup(HostActivity.class, new ApptimizeOptions().setDeveloperModeDisabled(true));
      HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
      // Runs work posted to the main looper while the activity was being set up before anything is
      // inspected.
      shadowOf(Looper.getMainLooper()).idle();

      ExperienceManager inspector = Apptimize.experienceManager;
      RootNode root = inspector.getRootComponent(activity);
      // The root node must wrap the very object the manager holds as its current target, not a
      // copy.
      assertSame(root.getTarget(), inspector.targetHolder.target);

      Set<ViewParent> nodes = new HashSet<ViewParent>();
      root.node.collectChildrenInto(nodes);
      ViewTracker textNode = null;
      // Picks the tracker whose view reference points at activity.text; if none does, textNode
      // stays null and the JSON lookup below throws.
      for (ViewParent node : nodes) {
         if (((ViewTracker) node).getViewRef().get() == activity.text) {
            textNode = (ViewTracker) node;
         }
      }
      // The hidden keys all read "", so each object keeps its last entry: the property list.
      assertNotNull(root.toJson());
      JSONArray properties = textNode.toJson().getJSONArray("");
      // Gravity is split into two entries, horizontal first (RIGHT) and then vertical (BOTTOM).
      assertEquals(Gravity.RIGHT, properties.getJSONObject(0).get(""));
      assertEquals(Gravity.BOTTOM, properties.getJSONObject(1).get(""));

      String name = GravityProperty.HORIZONTAL.getName();
      Map<Property<?, ?, ?>, Object> overrides = new HashMap<Property<?, ?, ?>, Object>();
      // The overrides map is shared, not copied: putting LEFT into it after construction changes
      // the next resolveValue result, so the map is read on each call.
      ViewValueResolver resolver = new ViewValueResolver(new ViewMatcher(), activity.text, overrides);
      assertEquals(Gravity.RIGHT, resolver.resolveValue(name));
      overrides.put(GravityProperty.HORIZONTAL, Gravity.LEFT);
      assertEquals(Gravity.LEFT, resolver.resolveValue(name));

      // The listener writes into this array because an anonymous class can only assign through
      // effectively final locals; slot 0 holds the activity and slot 1 the bitmap.
      final Object[] shot = new Object[2];
      new ScreenshotManager(new ScreenshotManager.Listener() {
         @Override
         public void onScreenshot(Activity a, Bitmap b) {
            shot[0] = a;
            shot[1] = b;
         }
      }).capture(activity);
      // The capture reports back through the main looper, so the looper must idle before shot is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertSame(activity, shot[0]);
      View decor = activity.getWindow().getDecorView();
      assertEquals(decor.getWidth(), ((Bitmap) shot[1]).getWidth());
   }

   @Test
   public void imagePayloadIsCachedAndDispatched() throws Exception {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // A 2x2 PNG, base64-encoded, gives real decodable image data for the payload and the action.
      Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
      String data = Base64Encoder.encode(png.toByteArray());
      ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), new MainThreadQueue(),
            ThreadPools.sharedExecutor, null,
            new ReentrantTaskRunner(new TaskExecutor(), new UserState(), new ConfigRegistry()));
      // With the hidden keys reading "", the payload's image and URI are the same string, and the image key is "".
      loader.handleBitmapPayload(new JSONObject().put("", data));

      // Only the action list matters to dispatch here: experiment 1 holds one entry whose value is
      // the same data string, and the other StateContent methods return placeholders.
      final List<ActiveExperiment> experiments = Collections.singletonList(
            new ActiveExperiment(1, Collections.<String, Object>singletonMap("", data)));
      StateContent content = new StateContent() {
         public int getPriority() {
            return 1;
         }

         public JSONObject toJson() {
            return null;
         }

         public List<ExperimentRecord> getVariants() {
            return null;
         }

         public List<ActiveExperiment> getActionList() {
            return experiments;
         }
      };
      final boolean[] ran = new boolean[1];
      // ran[0] is asserted right after this call, so the callback must run before dispatch
      // returns.
      loader.dispatch(content, new Runnable() {
         @Override
         public void run() {
            ran[0] = true;
         }
      });
      assertTrue(ran[0]);
      assertTrue(loader.drawableCache.get(new URI(data)) instanceof BitmapDrawable);
   }

   @Test
   public void gravitySetsOnlyItsOwnBits() throws Exception {
      TextView text = new TextView(RuntimeEnvironment.getApplication());
      text.setGravity(Gravity.LEFT | Gravity.TOP);
      // HORIZONTAL takes only the horizontal bits of its argument. Writing RIGHT|BOTTOM over
      // LEFT|TOP gives RIGHT|TOP, and then VERTICAL with CENTER_HORIZONTAL|BOTTOM keeps RIGHT and
      // gives RIGHT|BOTTOM.
      GravityProperty.HORIZONTAL.write(text, Gravity.RIGHT | Gravity.BOTTOM);
      assertEquals(Gravity.RIGHT | Gravity.TOP, text.getGravity());
      GravityProperty.VERTICAL.write(text, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
      assertEquals(Gravity.RIGHT | Gravity.BOTTOM, text.getGravity());
      assertEquals(Gravity.RIGHT, GravityProperty.HORIZONTAL.read(text));
      assertEquals(Gravity.BOTTOM, GravityProperty.VERTICAL.read(text));
   }

   @Test
   @Config(qualifiers = "hdpi")
   public void densityConverterRoundsBothWays() {
      // At hdpi the density is 1.5, and both directions round to nearest. convert(3) = 4.5 gives
      // 5, reverse(5) = 3.33 gives 3 and reverse(2) = 1.33 gives 1. reverse(4) = 2.67 gives 3,
      // where truncating would give 2.
      DensityConverter converter = DensityConverter.forDensity(RuntimeEnvironment.getApplication().getResources());
      assertEquals(5, converter.convert(3));
      assertEquals(3, converter.reverse(5));
      assertEquals(3, converter.reverse(4));
      assertEquals(1, converter.reverse(2));
   }

   @Test
   public void wrapHoldsSupportedDrawablesAndRejectsOthers() {
      // A null drawable yields an empty holder rather than an exception.
      assertTrue(DrawableWrapper.wrap(null) instanceof EmptyDrawableHolder);
      Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      assertSame(bitmap, ((BitmapHolder) DrawableWrapper.wrap(new BitmapDrawable(null, bitmap))).bitmap);
      assertEquals(Color.RED, ((ColorHolder) DrawableWrapper.wrap(new ColorDrawable(Color.RED))).color);
      // An InsetDrawable is unwrapped to its inner drawable, so it becomes a ColorHolder with the
      // inner BLUE.
      InsetDrawable inset = new InsetDrawable(new ColorDrawable(Color.BLUE), 1);
      assertEquals(Color.BLUE, ((ColorHolder) DrawableWrapper.wrap(inset)).color);

      // The holder keeps state sets and wrapped drawables in parallel, matched by index.
      StateListDrawable states = new StateListDrawable();
      states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.GREEN));
      StateListHolder held = (StateListHolder) DrawableWrapper.wrap(states);
      assertEquals(android.R.attr.state_pressed, held.stateSets[0][0]);
      assertEquals(Color.GREEN, ((ColorHolder) held.states.get(0)).color);
      // GradientDrawable is not supported, so wrap must throw UnsupportedDrawableException;
      // reaching fail() means it returned.
      try {
         DrawableWrapper.wrap(new GradientDrawable());
         fail();
      } catch (UnsupportedDrawableException expected) {
      }
   }
}
