/*
 * Builds the app's main screen once its XML children exist: it inflates three tab views into the
 * tab holder, creates overlay panels in the activity's modal window view, and sends clicks from
 * its own buttons and overlays through one onClick switch. switchTab keeps the checked state of
 * the three tab buttons, the visibility of the tab views and the stored tab index in step, and
 * shows each one-time tip on the first visit to that tab. Public methods show and hide the two
 * processing panels and show the OK and OK-cancel message boxes. Both processing panels share one
 * pair of gear animations.
 */
package com.belrera.sudokugen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Hosts the generator, constructor and solver tabs. It also owns the overlays (processing panels,
 * message boxes, rate prompt), which it adds to the activity's modal window view.
 * MainActivity.getInstance() must already be set when this view is inflated.
 */
public class MainView extends ConstraintLayout implements View.OnClickListener {
    /**
     * The tabs and overlays are built in onFinishInflate, which Android calls only after inflating
     * this view from XML, so a view made with this constructor alone has none of them.
     */
    public MainView(Context context) {
        super(context);
    }

    /**
     * Used by LayoutInflater when this view appears in an XML layout.
     */
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs once the XML children exist, so findViewById can reach tabHolder, the tab buttons and
     * the share button. MainActivity.getInstance() supplies the context for the animations and the
     * inflater, and the modal window view that holds every overlay. The method ends by restoring
     * the stored tab, and that call must come after the tab views exist because switchTab sets
     * their visibility.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Load animations
        m_processingPanelGearAnimation1 = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.gear1_rotation);
        // The same two Animation objects are attached to both processing panels below, so starting
        // or cancelling them moves or stops the gears on both panels.
        m_processingPanelGearAnimation2 = AnimationUtils.loadAnimation(MainActivity.getInstance(), R.anim.gear2_rotation);

        LayoutInflater layoutInflater = (LayoutInflater) MainActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is returned, no tabs or overlays are created and those fields stay null.
        // The null checks in switchTab and in the processing show and hide methods allow for this.
        if (layoutInflater != null) {
            // Create tabs
            ConstraintLayout tabHolder = findViewById(R.id.tabHolder);
            // tabHolder is passed as root only so LayoutInflater can build ConstraintLayout layout
            // params. attachToRoot is false, so the view is added explicitly after setMainView is
            // called on it.
            m_generatorView = (GeneratorView)layoutInflater.inflate(R.layout.generator_view, tabHolder, false);
            m_generatorView.setMainView(this);
            tabHolder.addView(m_generatorView);

            m_constructorView = (ConstructorView)layoutInflater.inflate(R.layout.constructor_view, tabHolder, false);
            m_constructorView.setMainView(this);
            tabHolder.addView(m_constructorView);

            m_solverView = (SolverView)layoutInflater.inflate(R.layout.solver_view, tabHolder, false);
            m_solverView.setMainView(this);
            tabHolder.addView(m_solverView);

            // Create processing view
            m_processingView = layoutInflater.inflate(R.layout.processing_view, this, false);
            ImageView imageView = m_processingView.findViewById(R.id.gearImageView1);
            imageView.setAnimation(m_processingPanelGearAnimation1);
            imageView = m_processingView.findViewById(R.id.gearImageView2);
            imageView.setAnimation(m_processingPanelGearAnimation2);

            // The panel is a child of the modal window, not of this view, which only supplied
            // layout params at inflation. It starts INVISIBLE until showProcessingView is called.
            MainActivity.getInstance().getModalWindowView().addView(m_processingView);
            m_processingView.setVisibility(View.INVISIBLE);
            // The stop button reaches onClick, which asks Sudoku to stop processing.
            m_processingView.findViewById(R.id.processingStopButton).setOnClickListener(this);

            // Create small processing view
            m_processingViewSmall = layoutInflater.inflate(R.layout.processing_view_small, this, false);
            // No stop button listener is set for the small panel.
            MainActivity.getInstance().getModalWindowView().addView(m_processingViewSmall);
            m_processingViewSmall.setVisibility(View.INVISIBLE);
            imageView = m_processingViewSmall.findViewById(R.id.gearImageView1);
            imageView.setAnimation(m_processingPanelGearAnimation1);
            imageView = m_processingViewSmall.findViewById(R.id.gearImageView2);
            imageView.setAnimation(m_processingPanelGearAnimation2);

            // Create rate me view
            if (SettingsManager.getInstance().getRateCounter() == 0) {
                // The rate prompt is created and shown only when the rate counter reads exactly 0;
                // any other value skips it for this inflation.
                m_rateMeView = layoutInflater.inflate(R.layout.rate_me_view, this, false);
                MainActivity.getInstance().getModalWindowView().addView(m_rateMeView);
                m_rateMeView.setVisibility(View.VISIBLE);
                m_rateMeView.findViewById(R.id.rate_me_rate_now_button).setOnClickListener(this);
                m_rateMeView.findViewById(R.id.rate_me_later_button).setOnClickListener(this);
                m_rateMeView.findViewById(R.id.rate_me_dont_like_button).setOnClickListener(this);
            }
        }

        // Setup tab buttons
        m_generatorTabButton = findViewById(R.id.mainViewGeneratorTabButton);
        // Tab buttons may be absent from the layout, and switchTab repeats these null checks.
        if (m_generatorTabButton != null)
            m_generatorTabButton.setOnClickListener(this);

        m_constructorTabButton = findViewById(R.id.mainViewConstructorTabButton);
        if (m_constructorTabButton != null)
            m_constructorTabButton.setOnClickListener(this);

        m_solverTabButton = findViewById(R.id.mainViewSolverTabButton);
        if (m_solverTabButton != null)
            m_solverTabButton.setOnClickListener(this);

        // Set share button click listener
        findViewById(R.id.mainViewShareButton).setOnClickListener(this);

        // Switch to correct tab
        switchTab(SettingsManager.getInstance().getCurrentMainViewTab());
    }

    @Override
    public void onClick(View view) {
        // One listener serves the tab, share, stop, rate-prompt and message-box buttons. The tab
        // buttons map to indices 0 (generator), 1 (constructor) and 2 (solver).
        switch (view.getId()) {
            case R.id.mainViewGeneratorTabButton:
                switchTab(0);
                break;
            case R.id.mainViewConstructorTabButton:
                switchTab(1);
                break;
            case R.id.mainViewSolverTabButton:
                switchTab(2);
                break;
            case R.id.mainViewShareButton:
                onShareButton();
                break;
            case R.id.processingStopButton:
                onProcessingStopButton();
                break;
            // Rate now and don't like both store the disabled interval, while later stores the
            // tier 2 interval. Each button hides the prompt and logs two analytics events: one
            // keyed by the language string resource and one by the button pressed.
            case R.id.rate_me_rate_now_button:
                MainActivity.showApplicationPage();
                SettingsManager.getInstance().setRateCounter(SettingsManager.RATE_COUNTER_DISABLED_INTERVAL);
                m_rateMeView.setVisibility(View.GONE);
                MainActivity.analyticsCustomEvent("rate_me_button_now", "language", MainActivity.getInstance().getResources().getString(R.string.language));
                MainActivity.analyticsCustomEvent("rate_me", "button", "rate_now");
                break;
            case R.id.rate_me_later_button:
                SettingsManager.getInstance().setRateCounter(SettingsManager.RATE_COUNTER_INTERVAL_TIER_2);
                m_rateMeView.setVisibility(View.GONE);
                MainActivity.analyticsCustomEvent("rate_me_button_later", "language", MainActivity.getInstance().getResources().getString(R.string.language));
                MainActivity.analyticsCustomEvent("rate_me", "button", "rate_later");
                break;
            case R.id.rate_me_dont_like_button:
                SettingsManager.getInstance().setRateCounter(SettingsManager.RATE_COUNTER_DISABLED_INTERVAL);
                m_rateMeView.setVisibility(View.GONE);
                MainActivity.analyticsCustomEvent("rate_me_button_dont_like", "language", MainActivity.getInstance().getResources().getString(R.string.language));
                MainActivity.analyticsCustomEvent("rate_me", "button", "rate_dont_like");
                break;
            // These buttons get listeners only when showOKMessageBox or showOKCancelMessageBox
            // first inflates their box.
            case R.id.message_box_ok_button:
                onOKMessageBoxButton();
                break;
            case R.id.message_box_ok_cancel_ok_button:
                onOKCancelMessageBoxOKButton();
                break;
            case R.id.message_box_ok_cancel_cancel_button:
                onOKCancelMessageBoxCancelButton();
                break;
        }
    }

    /**
     * The visibility check stops a repeat call from restarting the shared animations while this
     * panel is up. Calling it while the small panel is showing still restarts them from the
     * beginning.
     */
    public void showProcessingView() {
        if (m_processingView != null && m_processingView.getVisibility() != VISIBLE) {
            m_processingView.setVisibility(View.VISIBLE);
            m_processingPanelGearAnimation1.start();
            m_processingPanelGearAnimation2.start();
        }
    }

    public void showProcessingViewSmall() {
        if (m_processingViewSmall != null && m_processingViewSmall.getVisibility() != VISIBLE) {
            m_processingViewSmall.setVisibility(View.VISIBLE);
            m_processingPanelGearAnimation1.start();
            m_processingPanelGearAnimation2.start();
        }
    }

    /**
     * Hides whichever panels are visible, then cancels both shared animations in every case, so it
     * may be called even when neither panel is shown.
     */
    public void hideProcessingView() {
        if (m_processingView != null && m_processingView.getVisibility() == VISIBLE)
            m_processingView.setVisibility(View.INVISIBLE);

        if (m_processingViewSmall != null && m_processingViewSmall.getVisibility() == VISIBLE)
            m_processingViewSmall.setVisibility(View.INVISIBLE);

        m_processingPanelGearAnimation1.cancel();
        m_processingPanelGearAnimation2.cancel();
    }

    /**
     * Takes 0 for generator, 1 for constructor and 2 for solver; any other value unchecks all
     * buttons and hides all three tabs, but it is still stored. Example: switchTab(2) unchecks the
     * generator and constructor buttons, checks the solver button, shows only the solver view,
     * shows the solver tip if its flag is false, and stores 2.
     */
    private void switchTab(int tab) {
        if (m_generatorTabButton != null) {
            m_generatorTabButton.setChecked(tab == 0);
            // Requests a redraw of the button after its checked state changes.
            m_generatorTabButton.invalidate();
        }

        if (m_constructorTabButton != null) {
            m_constructorTabButton.setChecked(tab == 1);
            m_constructorTabButton.invalidate();
        }

        if (m_solverTabButton != null) {
            m_solverTabButton.setChecked(tab == 2);
            m_solverTabButton.invalidate();
        }

        // Generator view
        if (m_generatorView != null) {
            m_generatorView.setVisibility(tab == 0 ? View.VISIBLE : View.INVISIBLE);

            // The flag is set right after the box is shown, so later switches to this tab skip the
            // tip while the flag stays true.
            if (tab == 0 && !SettingsManager.getInstance().getGeneratorTipShown()) {
                showOKMessageBox(MainActivity.getInstance().getResources().getString(R.string.generator_tip) +
                    MainActivity.getInstance().getResources().getString(R.string.generator_tip_second_line));
                SettingsManager.getInstance().setGeneratorTipShown(true);
            }
        }

        // Constructor view
        if (m_constructorView != null) {
            m_constructorView.setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);
        }

        // Solver view
        if (m_solverView != null) {
            m_solverView.setVisibility(tab == 2 ? View.VISIBLE : View.INVISIBLE);

            if (tab == 2 && !SettingsManager.getInstance().getSolverTipShown()) {
                showOKMessageBox(MainActivity.getInstance().getResources().getString(R.string.solver_tip) +
                    MainActivity.getInstance().getResources().getString(R.string.solver_tip_second_line));
                SettingsManager.getInstance().setSolverTipShown(true);
            }
        }

        // Stored so that onFinishInflate reopens this tab the next time it runs.
        SettingsManager.getInstance().setCurrentMainViewTab(tab);
    }

    private void onProcessingStopButton() {
        Sudoku.getInstance().stopProcessing();
    }

    private void onShareButton() {
        MainActivity.shareGooglePlayStoreLink(null);
    }

    /**
     * The box is inflated on first use and then reused. Each call only replaces its text and makes
     * it visible, so a second call before OK overwrites the first message.
     */
    public void showOKMessageBox(String text) {
        if (m_messageBoxOKView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) MainActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                m_messageBoxOKView = layoutInflater.inflate(R.layout.message_box_ok, this, false);
                MainActivity.getInstance().getModalWindowView().addView(m_messageBoxOKView);
                m_messageBoxOKView.findViewById(R.id.message_box_ok_button).setOnClickListener(this);
            }
        }

        TextView textView = m_messageBoxOKView.findViewById(R.id.message_box_ok_text);
        textView.setText(text);
        m_messageBoxOKView.setVisibility(View.VISIBLE);
    }

    private void onOKMessageBoxButton() {
        m_messageBoxOKView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only one observer is held, so a new call replaces the observer of a box not yet answered and
     * only the latest caller is notified on OK.
     */
    public void showOKCancelMessageBox(String text, MessageBoxObserver messageBoxObserver) {
        m_messageBoxObserver = messageBoxObserver;
        if (m_messageBoxOKCancelView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) MainActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                m_messageBoxOKCancelView = layoutInflater.inflate(R.layout.message_box_ok_cancel, this, false);
                MainActivity.getInstance().getModalWindowView().addView(m_messageBoxOKCancelView);
                m_messageBoxOKCancelView.findViewById(R.id.message_box_ok_cancel_ok_button).setOnClickListener(this);
                m_messageBoxOKCancelView.findViewById(R.id.message_box_ok_cancel_cancel_button).setOnClickListener(this);
            }
        }

        TextView textView = m_messageBoxOKCancelView.findViewById(R.id.message_box_ok_cancel_text);
        textView.setText(text);
        m_messageBoxOKCancelView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the box before calling the observer, then clears the field, so a later OK press
     * without a new show call notifies no one.
     */
    private void onOKCancelMessageBoxOKButton() {
        m_messageBoxOKCancelView.setVisibility(View.INVISIBLE);
        if (m_messageBoxObserver != null) {
            m_messageBoxObserver.onMessageBoxOKButton();
            m_messageBoxObserver = null;
        }
    }

    /**
     * Cancel only hides the box: the observer is not called and stays stored until the next
     * showOKCancelMessageBox replaces it.
     */
    private void onOKCancelMessageBoxCancelButton() {
        m_messageBoxOKCancelView.setVisibility(View.INVISIBLE);
    }

    /**
     * Tab views created in onFinishInflate; they stay null if no inflater was available.
     */
    private GeneratorView m_generatorView = null;
    private ConstructorView m_constructorView = null;
    private SolverView m_solverView = null;
    /**
     * Every overlay lives in the modal window. The message boxes stay null until first shown, and
     * the rate prompt stays null unless the rate counter was 0.
     */
    private View m_processingView = null;
    private View m_processingViewSmall = null;
    private View m_messageBoxOKView = null;
    private View m_messageBoxOKCancelView = null;
    private View m_rateMeView = null;
    /**
     * Callback for the OK button of the OK-cancel box; unlike the other fields, it is
     * package-private.
     */
    MessageBoxObserver m_messageBoxObserver = null;

    private TabButton m_generatorTabButton = null;
    private TabButton m_constructorTabButton = null;
    private TabButton m_solverTabButton = null;

    /**
     * Shared by both processing panels. They are loaded before the inflater check, so they are
     * non-null even when no panels exist.
     */
    private Animation m_processingPanelGearAnimation1 = null;
    private Animation m_processingPanelGearAnimation2 = null;
}
