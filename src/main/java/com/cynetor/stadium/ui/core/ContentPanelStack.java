/*
 * Keeps a navigation stack of content panels, with the root at index 0 and the visible panel last,
 * plus one optional popup panel shown over them. A push slides the new panel in from the right
 * edge and a pop slides the top panel out, while popups fade in and out. Each of these animations
 * sets m_Animating and disables the activity UI; its listener later calls a finish method that
 * completes the lifecycle hooks, removes views and re-enables the UI. While an animation runs, the
 * stack-changing calls are ignored. Lifecycle, orientation, key and back events are forwarded to
 * the popup and the stacked panels, and a Listener is told of pushes, pops, shows and hides.
 */
package com.cynetor.stadium.ui.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPanelStack extends ContentPanel {
   
   /**
    * Duration in milliseconds of the push and pop slides and the popup fades; the fade in
    * pushAfter uses its own 750 ms.
    */
   public static final int contentAnimationTimeout = 500;
   
   /**
    * True from the start of a slide or popup fade until its listener finishes it. While it is set,
    * push, pop, popTo, pushAfter, showPopupPanel and replacePopupPanel do nothing. The pushAfter
    * fade never sets it.
    */
   protected boolean m_Animating = false;
   /**
    * Root first, top last, compared by identity. A pushed panel joins only when its slide
    * finishes, while a popped panel leaves at the start of its slide. Because this is a
    * CopyOnWriteArrayList, the for-each loops below walk a snapshot, so a callback that changes
    * the list does not break the iteration.
    */
   protected CopyOnWriteArrayList<ContentPanel> m_PanelList = new CopyOnWriteArrayList<ContentPanel>();
   /**
    * At most one popup, null when none is shown. It is laid out over the whole stack area and gets
    * key and back events before the stacked panels.
    */
   protected ContentPanel m_PopupPanel = null;
   protected Listener m_Listener = null;
   
   /**
    * Callbacks for stack changes. didPushPanel fires once a push has finished or from postInit,
    * and didPopPanel fires from finishPopAnimation, clear, popTo and pushAfter. The popup
    * callbacks fire before the fade starts.
    */
   public interface Listener {
      public void didShowPopupPanel(ContentPanel panel);
      public void didHidePopupPanel(ContentPanel panel);
      public void didPushPanel(ContentPanel panel);
      public void didPopPanel(ContentPanel panel);
   }
   
   public ContentPanelStack(Context context) {
      super(context);
      setBackgroundColor(0xffe2e4e5);
   }

   public ContentPanelStack(Context context, Listener _listener) {
      this(context);
      setListener(_listener);
   }

   public ContentPanelStack(Context context, ContentPanel rootPanel) {
      this(context);
      init(rootPanel);
   }
   
   /**
    * setListener runs after init, so the listener hears the root's didPushPanel only when those
    * hooks run later from activate().
    */
   public ContentPanelStack(Context context, ContentPanel rootPanel, Listener _listener) {
      this(context);
      init(rootPanel);
      this.setListener(_listener);
   }

   /**
    * Runs postInit for every panel already in the list, so a root installed by init before
    * activation gets its stack reference, activation and push hooks now.
    */
   @Override
   public void activate() {
      super.activate();
      postInit();
   }

   @Override
   public void deactivate() {
      super.deactivate();
   }

   // MARK: Layout

   @Override
   protected void doLayout(int width, int height) {
      super.doLayout(width, height);
      int x = 0;
      int y = 0;
      int w = width;
      int h = height;
      
      // Every stacked panel and the popup fill the whole area at (0, 0). A panel still sliding in
      // is not in m_PanelList yet, so it is not repositioned here.
      for (ContentPanel panel : m_PanelList) {
         panel.layout(x, y, x + w, y + h);
      }
      
      if (m_PopupPanel != null) {
         m_PopupPanel.layout(x, y, x + w, y + h);
      }
   }
   
   // MARK: ContentPanel

   @Override
   public void onOrientationChanged() {
      super.onOrientationChanged();
      
      for (ContentPanel panel : m_PanelList) {
         panel.setOrientation(m_Orientation);
      }
      
      if (m_PopupPanel != null) {
         m_PopupPanel.setOrientation(m_Orientation);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      
      // Forwards the pause to each stacked panel, including hidden ones below the top, and then to
      // the popup. onResume, onLowMemory and onConfigurationChanged below use the same order.
      for (ContentPanel panel : m_PanelList) {
         panel.onPause();
      }
      
      if (m_PopupPanel != null) {
         m_PopupPanel.onPause();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      
      for (ContentPanel panel : m_PanelList) {
         panel.onResume();
      }
      
      if (m_PopupPanel != null) {
         m_PopupPanel.onResume();
      }
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
      
      for (ContentPanel panel : m_PanelList) {
         panel.onLowMemory();
      }
      
      if (m_PopupPanel != null) {
         m_PopupPanel.onLowMemory();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      
      for (ContentPanel panel : m_PanelList) {
         panel.onConfigurationChanged(newConfig);
      }
      
      if (m_PopupPanel != null) {
         m_PopupPanel.onConfigurationChanged(newConfig);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (m_PopupPanel != null && m_PopupPanel.onKeyDown(keyCode, event)) {
         return true;
      }
      
      // After the popup, the stacked panels are tried from the root upward, and the first one
      // returning true consumes the key.
      for (ContentPanel panel : m_PanelList) {
         if (panel.onKeyDown(keyCode, event)) {
            return true;
         }
      }
      
      return false;
   }

   @Override
   public boolean onBackPressed() {
      boolean result = false;
      
      // With a popup showing, the back press is always consumed; if the popup does not handle it,
      // the popup is closed with a fade.
      if (m_PopupPanel != null) {
         if (m_PopupPanel.onBackPressed() == false) {
            closePopupPanel();
         }
         
         result = true;
      }
      else {
         int panelCount = this.getPanelCount();
         
         // Otherwise the top panel gets the press first. If it declines and at least two panels
         // remain, the top is popped with a slide. A lone root that declines leaves the result
         // false, so the press is reported as unhandled.
         if (panelCount > 0 && m_PanelList.get(panelCount - 1).onBackPressed()) {
            result = true;
         }
         else if (1 < panelCount) {
            pop();
            result = true;
         }
      }
      
      return result;
   }
   
   // MARK: ContentPanelStack
   
   public ContentPanel getRootPanel() {
      return m_PanelList.size() > 0 ? m_PanelList.get(0) : null;
   }
   
   public ContentPanel getTopPanel() {
      return m_PanelList.size() > 0 ? m_PanelList.get(m_PanelList.size() - 1) : null;
   }
   
   public ContentPanel getPopupPanel() {
      return m_PopupPanel;
   }
   
   /**
    * Returns the panel just below the given one: null for the root (index -1) and null for a panel
    * not in the stack (index -2).
    */
   public ContentPanel getParentPanel(ContentPanel contentPanel) {
      return getPanel(getPanelIndex(contentPanel) - 1);
   }
   
   public int getPanelCount() {
      return m_PanelList.size();
   }
   
   public ContentPanel getPanel(int index) {
      return index >= 0 && index < m_PanelList.size() ? m_PanelList.get(index) : null;
   }
   
   public boolean isEmpty() {
      return m_PanelList.size() == 0;
   }
   
   /**
    * Matches by reference, not equals, and returns -1 when the panel is absent; several callers
    * below pass that on as an index.
    */
   public int getPanelIndex(ContentPanel contentPanel) {
      int result = -1;
      int panelCount = m_PanelList.size();
      
      for (int i = 0; i < panelCount; i++) {
         if (m_PanelList.get(i) == contentPanel) {
            result = i;
            break;
         }
      }
      
      return result;
   }
   
   public boolean animating() {
      return m_Animating;
   }
   
   // MARK: Listener
   
   public Listener getListener() {
      return m_Listener;
   }

   public void setListener(Listener listener) {
      m_Listener = listener;
   }

   // MARK: Stack management

   public void init(ContentPanel contentPanel) {
      // Tears down any existing popup and panels first, so init replaces the whole stack with the
      // single root.
      this.clear();
      
      m_PanelList.add(contentPanel);
      
      contentPanel.layout(0, 0, this.getWidth(), this.getHeight());
      this.addView(contentPanel);
      postInit(contentPanel);
   }

   protected void postInit(ContentPanel contentPanel) {
      // Only an activated stack runs the hooks. Otherwise the panel just sits in the list and view
      // tree until activate() calls postInit for it. The order is stack reference, activate,
      // onPanelWillPush, onPanelDidPush, then the listener.
      if (activated()) {
         contentPanel.m_ContentStack = this;
         contentPanel.activate();
         contentPanel.onPanelWillPush();
         contentPanel.onPanelDidPush();
         
         if (m_Listener != null) {
            m_Listener.didPushPanel(contentPanel);
         }
         
         contentPanel.invalidate();
      }
   }

   protected void postInit() {
      for (ContentPanel panel : m_PanelList) {
         postInit(panel);
      }
   }

   public void clear() {
      // The popup gets its pop-out hooks but no didHidePopupPanel call; its view goes with
      // removeAllViews at the end.
      if (m_PopupPanel != null) {
         m_PopupPanel.onPanelWillPopOut();
         m_PopupPanel.onPanelDidPopOut();
         m_PopupPanel.deactivate();
         m_PopupPanel = null;
      }
      
      // Walks from the top down to the root, so each panel's parent is still at i - 1 when
      // notified; the root (i == 0) gets no parent callbacks. Unlike pop, this ignores activated()
      // and m_Animating and never animates.
      for (int i = m_PanelList.size() - 1; i >= 0; i--) {
         ContentPanel panel = m_PanelList.get(i);
         ContentPanel parent = 0 < i ? m_PanelList.get(i - 1) : null;
         
         panel.onPanelWillPop();
         
         if (m_Listener != null) {
            m_Listener.didPopPanel(panel);
         }
         
         if (parent != null) {
            parent.onPanelWillPop(panel);
         }
         
         panel.onPanelDidPop();
         
         if (parent != null) {
            parent.onPanelDidPop(panel);
         }
         
         panel.deactivate();
         panel.m_ContentStack = null;
      }
      
      m_PanelList.clear();
      
      this.removeAllViews();
   }

   public void push(ContentPanel contentPanel) {
      this.push(contentPanel, true);
   }

   /**
    * Ignored while inactive or animating. The new panel is added to the view tree and activated at
    * once, but it only enters m_PanelList in finishPushAnimation.
    */
   public void push(ContentPanel contentPanel, boolean animated) {
      if (activated() && !animating()) {
         int width = getWidth();
         int height = getHeight();
         // An animated push starts the panel one full width to the right, e.g. at x = 1080 for a
         // 1080-wide stack. The slide below moves it by -100% of its own width, so it ends at 0.
         int x = animated ? width : 0;
         int y = 0;
         int w = width;
         int h = height;
         
         contentPanel.layout(x, y, x + w, y + h);
         this.addView(contentPanel);
         
         contentPanel.m_ContentStack = this;
         contentPanel.activate();
         
         // This is still the previous top, because the new panel is not in the list yet; it gets
         // onPanelWillPush before the new panel's own hook.
         ContentPanel topPanel = getTopPanel();
         
         if (topPanel != null) {
            topPanel.onPanelWillPush(contentPanel);
         }
         
         contentPanel.onPanelWillPush();
         
         if (animated) {
            m_Animating = true;
            // Input to the activity stays off until the listener's finishAnimation turns it back
            // on.
            MainActivity main = MainActivity.getInstance();
            main.setEnableUI(false);
            
            TranslateAnimation contentAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            contentAnimation.setDuration(contentAnimationTimeout);
            contentAnimation.setInterpolator(new AccelerateInterpolator());
            // fillAfter holds the panel at its end position until finishAnimation clears the
            // animation and finishPushAnimation lays it out at (0, 0).
            contentAnimation.setFillAfter(true);
            contentAnimation.setAnimationListener(new PanelTranslateAnimationListener(contentPanel, true));

            contentPanel.startAnimation(contentAnimation);
         }
         else {
            finishPushAnimation(contentPanel);
         }
      }
   }

   /**
    * Completes a push, either after the slide or straight from push when not animated. It adds the
    * panel as the new top and tells the old top, the listener and then the panel itself that the
    * push is done. It then hides the old top with GONE and moves the panel to its final bounds.
    */
   protected void finishPushAnimation(ContentPanel contentPanel) {
      // Read before the add, so this is the panel being covered.
      ContentPanel topPanel = getTopPanel();
      
      m_PanelList.add(contentPanel);
      
      if (topPanel != null) {
         topPanel.onPanelDidPush(contentPanel);
      }
      
      if (m_Listener != null) {
         m_Listener.didPushPanel(contentPanel);
      }
      
      contentPanel.onPanelDidPush();
      
      if (topPanel != null) {
         topPanel.setVisibility(View.GONE);
      }
      
      contentPanel.layout(0, 0, getWidth(), getHeight());
      contentPanel.invalidate();
   }

   public void pop() {
      pop(true);
   }

   public void pop(boolean animated) {
      if (activated() && !animating()) {
         int panelCount = m_PanelList.size();
         
         // The root is never popped here; with one panel or none the call does nothing.
         if (panelCount > 1) {
            ContentPanel contentPanel = m_PanelList.get(panelCount - 1);
            
            // Removed before any hook runs, so getTopPanel then returns the parent. The parent is
            // made visible again because finishPushAnimation had hidden it.
            m_PanelList.remove(panelCount - 1);
            
            contentPanel.onPanelWillPop();
            
            ContentPanel topPanel = getTopPanel();
            
            if (topPanel != null) {
               topPanel.onPanelWillPop(contentPanel);
               topPanel.setVisibility(View.VISIBLE);
            }
            
            // The popped panel is deactivated at once, before its slide. Its did-pop hooks, view
            // removal and listener call wait for finishPopAnimation.
            contentPanel.deactivate();
            contentPanel.m_ContentStack = null;
            
            if (animated) {
               m_Animating = true;
               MainActivity main = MainActivity.getInstance();
               main.setEnableUI(false);
               
               // Slides the panel right by its own width, from its place to fully past the right
               // edge.
               TranslateAnimation contentAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
               contentAnimation.setDuration(contentAnimationTimeout);
               contentAnimation.setInterpolator(new AccelerateInterpolator());
               contentAnimation.setFillAfter(true);
               contentAnimation.setAnimationListener(new PanelTranslateAnimationListener(contentPanel, false));
               
               contentPanel.startAnimation(contentAnimation);
            }
            else {
               finishPopAnimation(contentPanel);
            }
         }
      }
   }

   /**
    * Finishes a pop, after the slide or straight away. The order is the panel's onPanelDidPop,
    * then the current top's onPanelDidPop, then view removal, then the listener. The panel must
    * already be out of m_PanelList, so getTopPanel is the panel now shown.
    */
   protected void finishPopAnimation(ContentPanel contentPanel) {
      ContentPanel topPanel = getTopPanel();
      
      contentPanel.onPanelDidPop();
      
      if (topPanel != null) {
         topPanel.onPanelDidPop(contentPanel);
      }
      
      this.removeView(contentPanel);

      if (m_Listener != null) {
         m_Listener.didPopPanel(contentPanel);
      }
   }

   public void popRoot() {
      popRoot(true);
   }

   public void popRoot(boolean animated) {
      popTo(-1, animated);
   }

   public void pop(ContentPanel contentPanel) {
      pop(contentPanel, true);
   }

   public void pop(ContentPanel contentPanel, boolean animated) {
      // Pops the given panel and everything above it by popping to its parent's index; a panel not
      // in the stack is ignored.
      int index = getPanelIndex(contentPanel);
      if (index >= 0) {
         popTo(index - 1, animated);
      }
   }

   public void popToRoot() {
      popToRoot(true);
   }

   public void popToRoot(boolean animated) {
      popTo(0, animated);
   }

   public void popTo(ContentPanel contentPanel) {
      popTo(contentPanel, true);
   }

   public void popTo(ContentPanel contentPanel, boolean animated) {
      popTo(getPanelIndex(contentPanel), animated);
   }

   /**
    * Pops every panel above index with a single slide of the current top. A negative index, or one
    * at or past the top, leaves the stack unchanged, as does an inactive or animating stack.
    */
   public void popTo(int index, boolean animated) {
      if (activated() && !animating()) {
         int panelCount = m_PanelList.size();
         
         if (panelCount > index) {
            if (index >= 0) {
               ContentPanel targetPanel = index >= 0 && index < panelCount ? m_PanelList.get(index) : null;
               
               if (targetPanel != null) {
                  int lastIndex = panelCount - 1;
                  
                  if (lastIndex > index) {
                     ContentPanel topContentPanel = m_PanelList.get(lastIndex);
                     
                     // Example: with [A, B, C, D] and index 1, D (i = 3) and then C (i = 2) are
                     // removed, leaving [A, B]. Each removed panel's onPanelWillPop and its new
                     // parent's onPanelWillPop run at once, and each removed panel is deactivated.
                     for (int i = lastIndex; index < i; i--) {
                        ContentPanel contentPanel = m_PanelList.get(i);
                        
                        m_PanelList.remove(i);
                        
                        contentPanel.onPanelWillPop();
                        
                        ContentPanel parent = i > 0 ? m_PanelList.get(i - 1) : null;
                        
                        if (parent != null) {
                           parent.onPanelWillPop(contentPanel);
                           
                           // The listener hears about intermediate panels here; the old top (i ==
                           // lastIndex) is reported later by finishPopAnimation.
                           if (m_Listener != null && i < lastIndex) {
                              m_Listener.didPopPanel(contentPanel);
                           }
                        }
                        
                        contentPanel.deactivate();
                        contentPanel.m_ContentStack = null;
                        
                        // Intermediate panels finish immediately and leave the view tree; the old
                        // top keeps its view so it can slide out.
                        if (i < lastIndex) {
                           contentPanel.onPanelDidPop();
                           
                           if (parent != null) {
                              parent.onPanelDidPop(contentPanel);
                           }
                           
                           this.removeView(contentPanel);
                        }
                     }
                     
                     // An earlier push hid the target, so it is shown before the old top slides
                     // away.
                     targetPanel.setVisibility(View.VISIBLE);
                     
                     if (animated) {
                        m_Animating = true;
                        MainActivity main = MainActivity.getInstance();
                        main.setEnableUI(false);

                        TranslateAnimation contentAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                        contentAnimation.setDuration(contentAnimationTimeout);
                        contentAnimation.setInterpolator(new AccelerateInterpolator());
                        contentAnimation.setFillAfter(true);
                        contentAnimation.setAnimationListener(new PanelTranslateAnimationListener(topContentPanel, false));
                        
                        topContentPanel.startAnimation(contentAnimation);
                     }
                     else {
                        // Inside finishPopAnimation, getTopPanel is the target, so the target gets
                        // onPanelDidPop for the old top, not the old top's direct parent.
                        finishPopAnimation(topContentPanel);
                     }
                  }
               }
            }
         }
      }
   }
   
   public void pushBefore(ContentPanel contentPanel, ContentPanel parent) {
      pushBefore(contentPanel, parent, true);
   }

   /**
    * Uses the index just below parent, so parent and everything above it are popped and
    * contentPanel takes parent's place; e.g. [A, B, C] with parent B becomes [A, contentPanel]. A
    * parent not in the stack gives -2, which pushAfter treats as a plain push on top.
    */
   public void pushBefore(ContentPanel contentPanel, ContentPanel parent, boolean animated) {
      pushAfter(contentPanel, getPanelIndex(parent) - 1, animated);
   }

   public void pushAfter(ContentPanel contentPanel, ContentPanel parent) {
      pushAfter(contentPanel, parent, true);
   }

   /**
    * A parent not in the stack gives index -1, which makes pushAfter pop every panel, root
    * included, before the push.
    */
   public void pushAfter(ContentPanel contentPanel, ContentPanel parent, boolean animated) {
      pushAfter(contentPanel, getPanelIndex(parent), animated);
   }

   public void pushAfter(ContentPanel contentPanel, int index) {
      pushAfter(contentPanel, index, true);
   }

   /**
    * Pops all panels above index, then pushes contentPanel on top. With index -1 the root goes
    * too. With index at or past the top, or below -1, nothing is popped and this is a plain push.
    */
   public void pushAfter(ContentPanel contentPanel, int index, boolean animated) {
      if (activated() && !animating()) {
         int panelCount = m_PanelList.size();
         int lastPanelIndex = panelCount - 1;
         
         if (index >= -1 && index < lastPanelIndex) {
            for (int i = lastPanelIndex; index < i; i--) {
               ContentPanel panel = m_PanelList.get(i);
               
               m_PanelList.remove(i);
               
               panel.onPanelWillPop();
               
               // The root (i == 0) has no parent, so it gets no parent hooks and no listener call.
               ContentPanel parent = i > 0 ? m_PanelList.get(i - 1) : null;
               
               if (parent != null) {
                  parent.onPanelWillPop(panel);
                  
                  if (m_Listener != null) {
                     m_Listener.didPopPanel(panel);
                  }
               }
               
               panel.deactivate();
               panel.m_ContentStack = null;
               
               panel.onPanelDidPop();
               
               if (parent != null) {
                  parent.onPanelDidPop(panel);
               }
               
               // When animated, only the lowest popped panel (i == index + 1) stays on screen: it
               // is made visible and fades out over 750 ms before PanelFadeAnimationListener
               // removes it. Every other popped panel leaves at once. E.g. [A, B, C] with index 0:
               // C is removed now and B fades while the new panel slides in.
               if (index < i - 1 || !animated) {
                  this.removeView(panel);
               }
               else {
                  panel.setVisibility(View.VISIBLE);
                  
                  AlphaAnimation contentAnimation = new AlphaAnimation(1.0f, 0.0f);
                  contentAnimation.setDuration(750);
                  contentAnimation.setInterpolator(new AccelerateInterpolator());
                  contentAnimation.setFillAfter(true);
                  contentAnimation.setAnimationListener(new PanelFadeAnimationListener(panel));

                  panel.startAnimation(contentAnimation);
               }
            }
         }
         
         // The fade does not set m_Animating, so it does not block this push, which runs in the
         // same call; the push also runs when nothing was popped.
         push(contentPanel, animated);
      }
   }

   // MARK: Popup layer

   @Override
   public void showPopupPanel(ContentPanel contentPanel) {
      // Shows contentPanel as the popup, replacing any current one; with null it closes the popup.
      // Ignored while inactive or animating.
      if (activated() && !animating()) {
         ContentPanel targetPanel = null;
         boolean targetPanelShow = false;
         
         // An existing popup first gets onPanelWillPopOut, the listener's didHidePopupPanel and
         // deactivation.
         if (m_PopupPanel != null) {
            m_PopupPanel.onPanelWillPopOut();
            
            if (m_Listener != null) {
               m_Listener.didHidePopupPanel(m_PopupPanel);
            }
            
            m_PopupPanel.deactivate();
            m_PopupPanel.m_ContentStack = null;
            
            // When a new popup is swapped in, the old one is finished and removed without a fade;
            // only a close fades the old popup out.
            if (contentPanel != null) {
               finishPopOutAnimation(m_PopupPanel);
            }
            else {
               targetPanel = m_PopupPanel;
               targetPanelShow = false;
            }
         }
         
         m_PopupPanel = contentPanel;
         
         if (m_PopupPanel != null) {
            this.addView(m_PopupPanel);
            
            m_PopupPanel.m_ContentStack = this;
            m_PopupPanel.activate();
            m_PopupPanel.onPanelWillPopUp();
            
            if (m_Listener != null) {
               m_Listener.didShowPopupPanel(m_PopupPanel);
            }

            // Gives the new popup its full-area bounds before it fades in.
            doLayout();
            
            targetPanel = m_PopupPanel;
            targetPanelShow = true;
         }
         
         // Closing when no popup is shown leaves nothing to animate, so the call then does
         // nothing.
         if (targetPanel != null) {
            m_Animating = true;
            MainActivity main = MainActivity.getInstance();
            main.setEnableUI(false);
            
            // Fades from 0 to 1 for a show and from 1 to 0 for a close. Without fillAfter,
            // PopupFadeAnimationListener sets the end state by calling finishPopUpAnimation or
            // finishPopOutAnimation.
            Animation contentAnimation = targetPanelShow ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
            contentAnimation.setDuration(contentAnimationTimeout);
            contentAnimation.setInterpolator(new AccelerateInterpolator());
            contentAnimation.setAnimationListener(new PopupFadeAnimationListener(targetPanel, targetPanelShow));

            targetPanel.startAnimation(contentAnimation);
         }
      }
   }

   @Override
   public void closePopupPanel() {
      showPopupPanel(null);
   }

   public void replacePopupPanel(ContentPanel contentPanel) {
      // Swaps popups only when one is showing and a new one is given. Unlike showPopupPanel, it
      // neither animates nor calls the listener, and the new popup receives onPanelDidPopUp
      // straight away.
      if (activated() && !animating() && m_PopupPanel != null && contentPanel != null) {
         m_PopupPanel.onPanelWillPopOut();
         m_PopupPanel.deactivate();
         m_PopupPanel.m_ContentStack = null;
         
         m_PopupPanel.onPanelDidPopOut();
         this.removeView(m_PopupPanel);
         
         m_PopupPanel = contentPanel;
         
         if (m_PopupPanel != null) {
            this.addView(m_PopupPanel);
            m_PopupPanel.m_ContentStack = this;
            m_PopupPanel.activate();
            m_PopupPanel.onPanelWillPopUp();
            
            this.doLayout();

            finishPopUpAnimation(m_PopupPanel);
         }
      }
   }
   
   // MARK: Animations
   
   protected class PopupFadeAnimationListener implements Animation.AnimationListener {
      
      /**
       * Finishes a popup fade; m_Show picks finishPopUpAnimation or finishPopOutAnimation.
       */
      protected ContentPanel m_Panel = null;
      protected boolean m_Show = false;
      protected Timer m_EndTimer = null;
      
      public PopupFadeAnimationListener(ContentPanel panel, boolean show) {
         m_Panel = panel;
         m_Show = show;
      }

      @Override public void onAnimationStart(Animation animation) { }
      @Override public void onAnimationRepeat(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
         // The timer guard lets a repeated onAnimationEnd schedule the finish only once. The
         // finish runs 1 ms later from the timer thread, which cancels its own timer and passes
         // the work to Utils.Thread.runOnUiThread, so it happens outside the onAnimationEnd
         // callback.
         if (m_EndTimer == null) {
            m_EndTimer = new Timer();
            m_EndTimer.schedule(new TimerTask() {
               @Override public void run() {
                  m_EndTimer.cancel();
                  Utils.Thread.runOnUiThread(ContentPanelStack.this, new Runnable() {
                     @Override public void run() { finishAnimation(); }
                  });
               }
            }, 1);
         }
      }
      
      protected void finishAnimation() {
         if (m_Panel != null) {
            m_Panel.clearAnimation();
            
            // The hooks and the UI re-enable run only while m_Animating is still set; nulling
            // m_Panel makes any later call a no-op.
            if (m_Animating) {
               m_Animating = false;
               
               MainActivity main = MainActivity.getInstance();
               main.setEnableUI(true);
               
               if (m_Show) {
                  finishPopUpAnimation(m_Panel);
               }
               else {
                  finishPopOutAnimation(m_Panel);
               }
            }

            m_Panel = null;
         }
      }
   }

   /**
    * Uses the same deferred finish as the popup listener, but for the push and pop slides: m_Show
    * true leads to finishPushAnimation, false to finishPopAnimation.
    */
   private class PanelTranslateAnimationListener implements Animation.AnimationListener {
      
      protected ContentPanel m_Panel = null;
      protected boolean m_Show = false;
      protected Timer m_EndTimer = null;
      
      public PanelTranslateAnimationListener(ContentPanel panel, boolean show) {
         m_Panel = panel;
         m_Show = show;
      }

      @Override public void onAnimationStart(Animation animation) { }
      @Override public void onAnimationRepeat(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
         if (m_EndTimer == null) {
            m_EndTimer = new Timer();
            m_EndTimer.schedule(new TimerTask() {
               @Override public void run() {
                  m_EndTimer.cancel();
                  Utils.Thread.runOnUiThread(ContentPanelStack.this, new Runnable() {
                     @Override public void run() { finishAnimation(); }
                  });
               }
            }, 1);
         }
      }
      
      protected void finishAnimation() {
         if (m_Panel != null) {
            // Clearing the animation drops the fillAfter offset before the finish method gives the
            // panel its final bounds or removes it.
            m_Panel.clearAnimation();
            
            if (m_Animating) {
               m_Animating = false;
               
               MainActivity main = MainActivity.getInstance();
               main.setEnableUI(true);
               
               if (m_Show) {
                  finishPushAnimation(m_Panel);
               }
               else {
                  finishPopAnimation(m_Panel);
               }
            }

            m_Panel = null;
         }
      }
   }
   
   /**
    * Ends a popup close or swap: the panel gets onPanelDidPopOut and leaves the view tree. Its
    * caller has already deactivated it.
    */
   protected void finishPopOutAnimation(ContentPanel contentPanel) {
      contentPanel.onPanelDidPopOut();
      this.removeView(contentPanel);
   }

   /**
    * Ends a popup show; the panel stays in the view tree.
    */
   protected void finishPopUpAnimation(ContentPanel contentPanel) {
      contentPanel.onPanelDidPopUp();
   }

   /**
    * Finishes the pushAfter fade by removing the faded panel's view. It leaves m_Animating and the
    * activity UI alone, since that fade never changed them.
    */
   protected class PanelFadeAnimationListener implements Animation.AnimationListener {
      
      protected ContentPanel m_Panel = null;
      protected Timer m_EndTimer = null;
      
      public PanelFadeAnimationListener(ContentPanel panel) {
         m_Panel = panel;
      }

      @Override public void onAnimationStart(Animation animation) { }
      @Override public void onAnimationRepeat(Animation animation) { }

      @Override
      public void onAnimationEnd(Animation animation) {
         // Deferred through a 1 ms timer and Utils.Thread.runOnUiThread as in the other listeners,
         // and guarded so it is scheduled once.
         if (m_EndTimer == null) {
            m_EndTimer = new Timer();
            m_EndTimer.schedule(new TimerTask() {
               @Override public void run() {
                  m_EndTimer.cancel();
                  Utils.Thread.runOnUiThread(ContentPanelStack.this, new Runnable() {
                     @Override public void run() { finishAnimation(); }
                  });
               }
            }, 1);
         }
      }
      
      /**
       * Nulling m_Panel makes a second call do nothing.
       */
      protected void finishAnimation() {
         if (m_Panel != null) {
            ContentPanelStack.this.removeView(m_Panel);
            m_Panel = null;
         }
      }
   }
}
