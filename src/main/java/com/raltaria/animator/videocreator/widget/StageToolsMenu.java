/*
 * Builds a stage toolbar that switches between a main row of tool buttons and four settings panels
 * (brush, text, eraser, fill). The panels are held in one array, only one is visible at a time,
 * and its index is kept in menuIndex. A first tap on a main button makes that tool active through
 * the ToolManager; a second tap on the tool that is already active opens its panel, and the
 * panel's back button returns to the main row through updateSelection. Each panel wraps its
 * inflated view, reads and writes the tool's size, opacity or blur through slider buttons, and
 * listens for tool changes so its sliders follow edits made elsewhere. A selector view is laid out
 * over whichever button is activated. setToolManager must be called before any touch or refresh
 * path, because those paths read toolManager.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltaria.animator.videocreator.canvas.ToolManager;
import com.raltaria.animator.videocreator.canvas.tool.DrawTool;
import com.raltaria.animator.videocreator.canvas.tool.FloodFillTool;
import com.raltaria.animator.videocreator.canvas.tool.TextTool;
import com.raltaria.animator.videocreator.canvas.tool.Tool;
import com.raltaria.animator.videocreator.drawables.RadialGradientDrawable;
import com.raltaria.animator.videocreator.drawables.LevelScaleDrawable;
import com.raltaria.animator.videocreator.drawables.CheckeredSwatchDrawable;
import com.raltaria.animator.videocreator.util.NumberUtils;
import com.raltaria.animator.videocreator.util.TypefaceCache;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class StageToolsMenu extends FrameLayout {

    /**
     * The button currently drawn as activated and covered by the selector. It is null until the
     * first selection, and while it is null onLayout leaves the selector where it is.
     */
    private View selectedView;
    private View brushButton;
    private View textButton;
    private View fillButton;
    private View eraserButton;
    private View lassoButton;
    private View selector;

    private ImageView activeBrushIcon;

    /**
     * Indexed by menuIndex: 0 is the main row, 1 brush, 2 text, 3 eraser and 4 fill. The order set
     * in initViews must match the switch in refreshSelectedTool and the index each show method
     * writes.
     */
    private View[] menuPanels;
    private FillPanel fillPanel;
    private BrushPanel brushPanel;
    private EraserPanel eraserPanel;
    private TextPanel textPanel;

    /**
     * The panel now shown. Every switch hides it before showing the next one, which keeps exactly
     * one panel visible.
     */
    private View currentMenu;
    private int menuIndex;

    private ToolManager toolManager;

    private OnStageToolsListener stageToolsListener;

    private Animation fadeInAnimation;
    /**
     * Animates the selector's bounds. Its animating flag stops onLayout from snapping the selector
     * to the button while a transition is running.
     */
    private SelectorAnimation selectorAnimation;
    /**
     * Selector animation length in milliseconds.
     */
    private final int animationDuration = 250;

    public StageToolsMenu(Context context) {
        this(context, null);
    }

    public StageToolsMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StageToolsMenu(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // With clipping off, children such as the selector may draw beyond their own bounds.
        setClipChildren(false);
        setClipToPadding(false);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        selectorAnimation = new SelectorAnimation();
        selectorAnimation.setDuration(animationDuration);

        // Start on the main row; initViews shows menuPanels[menuIndex].
        menuIndex = 0;

        initViews();
    }

    private void initViews() {
        // Inflates the layout as children of this view. Every view looked up below comes from this
        // layout, so the inflate must run first.
        inflate(getContext(), R.layout.include_stage_tools_menu, this);

        menuPanels = new View[5];
        menuPanels[0] = findViewById(R.id.mainMenu);
        menuPanels[1] = findViewById(R.id.brushesMenu);
        menuPanels[2] = findViewById(R.id.textMenu);
        menuPanels[3] = findViewById(R.id.eraserMenu);
        menuPanels[4] = findViewById(R.id.colorFillMenu);

        activeBrushIcon = (ImageView)findViewById(R.id.activeBrushTool);
        brushButton = findViewById(R.id.brushTool);
        textButton = findViewById(R.id.textTool);
        lassoButton = findViewById(R.id.lassoTool);
        eraserButton = findViewById(R.id.eraserTool);
        fillButton = findViewById(R.id.fillTool);
        selector = findViewById(R.id.selector);

        findViewById(R.id.brushTool).setOnClickListener(toolClickListener);
        textButton.setOnClickListener(toolClickListener);
        lassoButton.setOnClickListener(toolClickListener);
        eraserButton.setOnClickListener(toolClickListener);
        fillButton.setOnClickListener(toolClickListener);

        // The panels are rebuilt around the freshly inflated views each time initViews runs, so
        // after a rebuild they point at the new views.
        brushPanel = new BrushPanel(this, menuPanels[1]);
        eraserPanel = new EraserPanel(this, menuPanels[3]);
        textPanel = new TextPanel(this, menuPanels[2]);
        fillPanel = new FillPanel(this, menuPanels[4]);

        // On first construction toolManager is still null, so binding waits for setToolManager.
        // After a configuration change it is already set, and the rebuilt panels bind at once.
        if(toolManager != null) {
            brushPanel.bind(toolManager);
            eraserPanel.bind(toolManager);
            textPanel.bind(toolManager);
            fillPanel.bind(toolManager);
        }

        // menuIndex survives initViews, so a rebuild reopens whichever panel was showing before.
        currentMenu = menuPanels[menuIndex];
        currentMenu.setVisibility(VISIBLE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Drops the old children so the layout can be inflated again for the new configuration.
        // menuIndex is kept.
        removeAllViewsInLayout();
        initViews();
        // Posted so the refresh runs after the new views have had a layout pass. applySelectedView
        // reads button bounds, which stay zero until a view has been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                refreshSelectedTool();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps the selector over the selected button on every layout pass, except while the
        // selector animation is moving it.
        if(selectedView != null && !selectorAnimation.animating)
            selector.layout(selectedView.getLeft(), selectedView.getTop(), selectedView.getRight(), selectedView.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every touch away from the children when the menu is disabled or the active tool
        // reports it is busy, so no button or slider reacts then.
        return !isEnabled() || toolManager.isActiveToolBusy();
    }

    public void setOnStageToolsListener(OnStageToolsListener listener) {
        this.stageToolsListener = listener;
    }

    /**
     * Registers the menu's own listeners, binds all four panels to the same manager, and then
     * syncs the main-row selection to whichever tool is already active.
     */
    public void setToolManager(ToolManager toolManager) {
        toolManager.addListener(toolChangeListener);
        this.toolManager = toolManager;
        // Tool 9 is the shared draw tool used by both the brush and eraser buttons.
        // brushChangeListener keeps the main-row brush icon in step with it.
        DrawTool drawTool = (DrawTool) toolManager.getTool(9);
        drawTool.addListener(brushChangeListener);
        brushPanel.bind(toolManager);
        eraserPanel.bind(toolManager);
        textPanel.bind(toolManager);
        fillPanel.bind(toolManager);
        updateSelection(false);
    }

    /**
     * Re-applies the current state to the current panel. On the main row it re-selects the active
     * tool's button; otherwise it reopens the same panel, which refills that panel's controls from
     * the tool.
     */
    public final void refreshSelectedTool() {
        DrawTool drawTool = (DrawTool)toolManager.getTool(9);
        setBrushIcon(activeBrushIcon, drawTool.primaryBrush);

        switch (menuIndex) {
            case 0:
                updateSelection(false);
                break;
            case 1:
                showBrushMenu();
                break;
            case 2:
                showTextMenu();
                break;
            case 3:
                showEraserMenu();
                break;
            case 4:
                showFillMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the main row if a panel is open, then activates the button that matches the
     * active tool id. An id that is not in the switch leaves the previous selection as it was.
     */
    public final void updateSelection(boolean showMenu) {
        if(menuIndex != 0) {
            currentMenu.setVisibility(INVISIBLE);
            currentMenu = menuPanels[menuIndex = 0];
            currentMenu.setVisibility(VISIBLE);
        }

        // tool ids: 5 fill, 7 and 8 lasso, 9 draw/eraser, 10 text
        final int toolId = toolManager.getActiveToolId();
        switch (toolId) {
            default:
                break;
            // The draw tool serves both brush and eraser, so its eraserMode decides which button
            // lights up. The main-row brush icon is refreshed to the primary brush in both cases.
            case 9: {
                DrawTool drawTool = (DrawTool) toolManager.getTool(9);
                setBrushIcon(activeBrushIcon, drawTool.primaryBrush);
                if (drawTool.eraserMode)
                    applySelectedView(eraserButton);
                else
                    applySelectedView(brushButton);
                break;
            }
            case 10:
                applySelectedView(textButton);
                break;
            case 5:
                applySelectedView(fillButton);
                break;
            // Both lasso ids light the same button.
            case 8:
                setSelectedView(lassoButton);
                break;
            case 7:
                applySelectedView(lassoButton);
                break;
        }
    }

    /**
     * Switches panels only when another one is showing. It then puts the selector on this panel's
     * back button and reloads the sliders from the draw tool.
     */
    public final void showBrushMenu() {
        if(1 != menuIndex) {
            menuIndex = 1;
            currentMenu.setVisibility(INVISIBLE);
            currentMenu = menuPanels[menuIndex];
            currentMenu.setVisibility(VISIBLE);
        }
        applySelectedView(brushPanel.backButton);
        brushPanel.refresh();
    }

    public final void showEraserMenu() {
        if(3 != menuIndex) {
            menuIndex = 3;
            currentMenu.setVisibility(INVISIBLE);
            currentMenu = menuPanels[menuIndex];
            currentMenu.setVisibility(VISIBLE);
        }

        applySelectedView(eraserPanel.backButton);
        // Tool values are scaled to slider integers: a stroke size of 2.5 becomes position 25
        // within the 1..100 range, and blur or opacity 0.3 becomes 30. The eraser panel always
        // reads brush slot 0, the same slot its slider handlers write.
        eraserPanel.sizeSlider.setPosition((int) (eraserPanel.drawTool.getStrokeSize(0) * 10));
        eraserPanel.blurSlider.setPosition((int) (eraserPanel.drawTool.getBrush(0).blurLevel * 100));
        eraserPanel.alphaSlider.setPosition((int) (eraserPanel.drawTool.getOpacity(0) * 100));
    }

    public final void showTextMenu() {
        if(2 != menuIndex) {
            menuIndex = 2;
            currentMenu.setVisibility(INVISIBLE);
            currentMenu = menuPanels[menuIndex];
            currentMenu.setVisibility(VISIBLE);
        }
        applySelectedView(textPanel.backButton);
        // TextPanel.bind only stores the manager, so the text tool (id 10) is fetched here the
        // first time the panel opens and kept afterwards.
        if(textPanel.textTool == null)
            textPanel.textTool = (TextTool) textPanel.toolManager.getTool(10);
        textPanel.refresh(textPanel.textTool);
    }

    private void showFillMenu() {
        if(4 != menuIndex) {
            menuIndex = 4;
            currentMenu.setVisibility(INVISIBLE);
            currentMenu = menuPanels[menuIndex];
            currentMenu.setVisibility(VISIBLE);
        }
        applySelectedView(fillPanel.backButton);
        fillPanel.refresh();
    }

    /**
     * Used by the click paths; it behaves exactly like applySelectedView.
     */
    private void setSelectedView(View view) {
        applySelectedView(view);
    }

    /**
     * Activates the new view before deactivating the old one, and skips the deactivation when both
     * are the same view, so a repeated selection stays activated. A null view leaves the old view
     * active and the selector where it is. Otherwise the selector is laid out straight onto the
     * view's current bounds, with no animation.
     */
    private void applySelectedView(View view) {
        if (view != null)
            view.setActivated(true);
        if (selectedView != null && view != selectedView)
            selectedView.setActivated(false);
        if (view != null)
            selectedView = view;
        else
            return;
        view = selectedView;
        selector.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Follows tool switches only while the main row is showing, so switching tools never closes an
     * open panel from here.
     */
    private ToolManager.ToolManagerListener toolChangeListener = new ToolManager.ToolManagerListener() {
        @Override
        public void onToolSelected(Tool tool) {
            if(menuIndex == 0)
                updateSelection(false);
        }
    };

    /**
     * Only brush-kind changes matter here: each one updates the main-row brush icon. The other
     * callbacks exist to satisfy the interface and do nothing.
     */
    private DrawTool.DrawListener brushChangeListener = new DrawTool.DrawListener() {
        @Override
        public void onBrushChanged(int which) {
            setBrushIcon(activeBrushIcon, which);
        }

        @Override
        public void onBrushOpacityChanged(int id, float opacity) {

        }

        @Override
        public void onStrokeSizeChanged(int id, float size) {

        }

        @Override
        public void onOpacityChanged(float opacity) {

        }

        @Override
        public void onColorChanged(int color) {

        }

        @Override
        public void onRulerChanged(int which, int rulerState) {

        }

        @Override
        public void onRulerValueChanged(int which, int rulerState, float newValue) {

        }

        @Override
        public void onBlurChanged(int id, float blur) {

        }
    };

    /**
     * A first tap on a tool activates it and moves the selector; a tap on the tool that is already
     * active opens its panel. Brush and eraser share tool 9, so eraserMode decides whether a tap
     * counts as a switch: tapping brush while erasing turns eraser mode off rather than opening
     * the brush panel.
     */
    private View.OnClickListener toolClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DrawTool drawTool;
            final int activeToolid = toolManager.getActiveToolId();
            switch (v.getId()) {

                case R.id.brushTool:
                    drawTool = (DrawTool)toolManager.getTool(9);
                    if(activeToolid != 9 || drawTool.eraserMode) {
                        setSelectedView(brushButton);
                        // The mode is set before activation, so anything that reacts to
                        // setActiveTool and reads eraserMode (updateSelection does) sees the new
                        // mode.
                        drawTool.setEraserMode(false);
                        toolManager.setActiveTool(9);
                        return;
                    }
                    showBrushMenu();
                    break;

                case R.id.eraserTool:
                    drawTool = (DrawTool)toolManager.getTool(9);
                    if(activeToolid != 9 || !drawTool.eraserMode) {
                        setSelectedView(eraserButton);
                        drawTool.setEraserMode(true);
                        toolManager.setActiveTool(9);
                        return;
                    }
                    showEraserMenu();
                    break;

                case R.id.textTool:
                    if(activeToolid != 10) {
                        setSelectedView(textButton);
                        toolManager.setActiveTool(10);
                        return;
                    }
                    showTextMenu();
                    break;

                // The lasso has no panel, so a second tap does nothing. Only id 7 is chosen from
                // this button.
                case R.id.lassoTool:
                    if(activeToolid != 7) {
                        setSelectedView(lassoButton);
                        toolManager.setActiveTool(7);
                        return;
                    }
                    break;

                case R.id.fillTool:
                    if(activeToolid != 5) {
                        setSelectedView(fillButton);
                        toolManager.setActiveTool(5);
                        return;
                    }
                    showFillMenu();
                    break;
            }
        }
    };

    /**
     * Edits the size and opacity of the draw tool's primary brush. Taps on the panel's controls
     * are reported to the owner's OnStageToolsListener.
     */
    private static final class BrushPanel {
        private SliderButton sizeSlider;
        private SliderButton alphaSlider;
        private View backButton;

        private CheckeredSwatchDrawable buttonDrawable;
        private CheckeredSwatchDrawable popupDrawable;

        private ImageView brushIcon;
        private View settingsButton;

        private StageToolsMenu owner;
        private DrawTool drawTool;

        public BrushPanel(StageToolsMenu owner, View panel) {
            final Context context = panel.getContext();
            this.owner = owner;

            backButton = panel.findViewById(R.id.back);
            brushIcon = (ImageView) panel.findViewById(R.id.activeBrush);
            sizeSlider = (SliderButton) panel.findViewById(R.id.toolSize);
            alphaSlider = (SliderButton) panel.findViewById(R.id.toolAlpha);
            settingsButton = panel.findViewById(R.id.toolSettings);
            settingsButton.setVisibility(View.INVISIBLE);

            // Size positions run from 1 to 100 in tenths of a stroke unit, and MmFormatter shows
            // them in mm: position 25 reads as 2.5.
            sizeSlider.setButtonImageDrawable(new LevelScaleDrawable(context, 100, true));
            sizeSlider.setPopupImageDrawable(new LevelScaleDrawable(context, 100, true));
            sizeSlider.setOnSliderListener(sliderListener);
            sizeSlider.setMin(1);
            sizeSlider.setMax(100);
            sizeSlider.setPopupTextFormatter(new MmFormatter());

            buttonDrawable = new CheckeredSwatchDrawable(context, false);
            popupDrawable = new CheckeredSwatchDrawable(context, true);
            alphaSlider.setPopupOnDownDisabled(true);
            alphaSlider.setButtonImageDrawable(buttonDrawable);
            alphaSlider.setOnSliderListener(sliderListener);
            alphaSlider.setMin(0);
            alphaSlider.setMax(100);
            alphaSlider.setPopupImageDrawable(popupDrawable);
            alphaSlider.setPopupTextFormatter(new PercentFormatter());

            backButton.setOnClickListener(clickListener);
            panel.findViewById(R.id.brush).setOnClickListener(clickListener);
            sizeSlider.setOnClickListener(clickListener);
            alphaSlider.setOnClickListener(clickListener);
            settingsButton.setOnClickListener(clickListener);
        }

        /**
         * Looks up the shared draw tool and registers drawListener on it. Until this runs,
         * drawTool is null and refresh or the slider handlers cannot be used.
         */
        public void bind(ToolManager toolManager) {
            drawTool = (DrawTool)toolManager.getTool(9);
            drawTool.addListener(drawListener);
        }

        /**
         * Reads the primary brush's size, opacity and color. A size of 2.5 becomes position 25, an
         * opacity of 0.4 becomes 40, and both swatches take the brush color.
         */
        void refresh() {
            final int activeBrush = drawTool.primaryBrush;
            final int activeBrushColor = drawTool.getColor(activeBrush);
            sizeSlider.setPosition((int) (drawTool.getStrokeSize(activeBrush) * 10));
            alphaSlider.setPosition((int) (drawTool.getOpacity(activeBrush)*100));
            buttonDrawable.setColor(activeBrushColor);
            popupDrawable.setColor(activeBrushColor);
            StageToolsMenu.setBrushIcon(brushIcon, drawTool.primaryBrush);
        }

        // The draw listener is detached while sliding so the slider is not moved by its own changes
        private SliderButton.OnSliderListener sliderListener = new SliderButton.OnSliderListener() {

            @Override
            public void onSlideStart() {
                drawTool.removeListener(drawListener);
            }

            @Override
            public void onSlideEnd(SliderButton sliderButton) {
                final int id = sliderButton.getId();
                if(R.id.toolSize == id)
                    drawTool.setStrokeSize(drawTool.primaryBrush, NumberUtils.roundToHundredths(sliderButton.getPosition()/10f, 2));
                else if(R.id.toolAlpha == id)
                    drawTool.setOpacity(drawTool.primaryBrush, sliderButton.getPosition()/100f);

                drawTool.addListener(drawListener);
            }

            @Override
            public void onPositionChanged(int position, boolean fromUser) {

            }
        };

        /**
         * Keeps the panel in step with changes made elsewhere. A brush change reloads everything,
         * while color, opacity and size events each update only their own control, whatever brush
         * id the event carries.
         */
        DrawTool.DrawListener drawListener = new DrawTool.DrawListener() {
            @Override
            public void onBrushChanged(int which) {
                refresh();
            }

            @Override
            public void onOpacityChanged(float opacity) {

            }

            @Override
            public void onColorChanged(int color) {
                buttonDrawable.setColor(color);
                popupDrawable.setColor(color);
            }

            @Override
            public void onBrushOpacityChanged(int id, float opacity) {
                alphaSlider.setPosition((int)(opacity * 100));
            }

            @Override
            public void onStrokeSizeChanged(int id, float size) {
                sizeSlider.setPosition((int)(size*10));
            }

            @Override
            public void onRulerChanged(int which, int rulerState) {

            }

            @Override
            public void onRulerValueChanged(int which, int rulerState, float newValue) {

            }

            @Override
            public void onBlurChanged(int id, float blur) {

            }
        };

        /**
         * Back returns to the main row. The other controls pass a code to the owner's listener,
         * using the codes listed on OnStageToolsListener, so the listener must be set before any
         * of these taps.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.back:
                        owner.updateSelection(true);
                        break;

                    case R.id.brush:
                        owner.stageToolsListener.onToolSelected(3);
                        break;

                    case R.id.toolSize:
                        owner.stageToolsListener.onToolSelected(2);
                        break;

                    case R.id.toolAlpha:
                        owner.stageToolsListener.onToolSelected(1);
                        break;

                    case R.id.toolSettings:
                        owner.stageToolsListener.onToolSelected(5);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Edits brush slot 0 of the draw tool (size, blur and opacity) and takes tool events only for
     * that slot.
     */
    private static final class EraserPanel {
        private View backButton;
        private SliderButton sizeSlider;
        private SliderButton blurSlider;
        private SliderButton alphaSlider;

        private View settingsButton;

        private StageToolsMenu owner;
        private DrawTool drawTool;

        public EraserPanel(StageToolsMenu owner, View panel) {
            final Context context = panel.getContext();
            this.owner = owner;

            backButton = panel.findViewById(R.id.back);
            sizeSlider = (SliderButton) panel.findViewById(R.id.toolSize);
            blurSlider = (SliderButton) panel.findViewById(R.id.toolBlur);
            alphaSlider = (SliderButton) panel.findViewById(R.id.toolAlpha);

            settingsButton = panel.findViewById(R.id.toolSettings);
            settingsButton.setVisibility(View.INVISIBLE);

            sizeSlider.setButtonImageDrawable(new LevelScaleDrawable(context, 100, true));
            sizeSlider.setOnSliderListener(sliderListener);
            sizeSlider.setMin(1);
            sizeSlider.setMax(100);
            sizeSlider.setPopupImageDrawable(new LevelScaleDrawable(context, 100, true));
            sizeSlider.setPopupTextFormatter(new MmFormatter());

            // Blur positions run from 0 to 100 and are shown as percent, the same scale the alpha
            // slider uses.
            blurSlider.setButtonImageDrawable(new RadialGradientDrawable(context));
            blurSlider.setOnSliderListener(sliderListener);
            blurSlider.setMin(0);
            blurSlider.setMax(100);
            blurSlider.setPopupImageDrawable(new RadialGradientDrawable(context));
            blurSlider.setPopupTextFormatter(new PercentFormatter());

            alphaSlider.setButtonImageDrawable(new CheckeredSwatchDrawable(context, false));
            alphaSlider.setOnSliderListener(sliderListener);
            alphaSlider.setMin(0);
            alphaSlider.setMax(100);
            alphaSlider.setPopupImageDrawable(new CheckeredSwatchDrawable(context, true));
            alphaSlider.setPopupTextFormatter(new PercentFormatter());

            backButton.setOnClickListener(clickListener);
            sizeSlider.setOnClickListener(clickListener);
            alphaSlider.setOnClickListener(clickListener);
            settingsButton.setOnClickListener(clickListener);
        }

        /**
         * Same binding as the brush panel: it shares the draw tool and registers this panel's own
         * drawListener.
         */
        public void bind(ToolManager toolManager) {
            drawTool = (DrawTool)toolManager.getTool(9);
            drawTool.addListener(drawListener);
        }

        // The draw listener is detached while sliding so the slider is not moved by its own changes
        private SliderButton.OnSliderListener sliderListener = new SliderButton.OnSliderListener() {

            @Override
            public void onSlideStart() {
                drawTool.removeListener(drawListener);
            }

            @Override
            public void onSlideEnd(SliderButton sliderButton) {
                final int id = sliderButton.getId();
                if(R.id.toolSize == id)
                    drawTool.setStrokeSize(0, NumberUtils.roundToHundredths(sliderButton.getPosition()/10f, 2));
                else if(R.id.toolBlur == id)
                    drawTool.setBlurLevel(0, sliderButton.getPosition()/100f);
                else if(R.id.toolAlpha == id)
                    drawTool.setOpacity(0, sliderButton.getPosition()/100f);
                drawTool.addListener(drawListener);
            }

            @Override
            public void onPositionChanged(int position, boolean fromUser) {

            }
        };

        DrawTool.DrawListener drawListener = new DrawTool.DrawListener() {
            @Override
            public void onBrushChanged(int which) {

            }

            @Override
            public void onOpacityChanged(float opacity) {

            }

            @Override
            public void onColorChanged(int color) {

            }

            // Only slot 0 events move these sliders, which matches the slot written in onSlideEnd
            // and read in showEraserMenu.
            @Override
            public void onBrushOpacityChanged(int id, float opacity) {
                if(id == 0)
                    alphaSlider.setPosition((int)(opacity * 100));
            }

            @Override
            public void onStrokeSizeChanged(int id, float size) {
                if(id == 0)
                    sizeSlider.setPosition((int)(size*10));
            }

            @Override
            public void onRulerChanged(int which, int rulerState) {

            }

            @Override
            public void onRulerValueChanged(int which, int rulerState, float newValue) {

            }

            @Override
            public void onBlurChanged(int id, float blur) {
                if(id == 0)
                    blurSlider.setPosition((int)(blur*100));
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only back and settings act here. The size and alpha cases are empty, and the
                // blur slider was never given this listener.
                switch (v.getId()) {

                    case R.id.back:
                        owner.updateSelection(true);
                        break;

                    case R.id.toolSize:
                        break;

                    case R.id.toolBlur:
                        break;

                    case R.id.toolAlpha:
                        break;

                    case R.id.toolSettings:
                        owner.stageToolsListener.onToolSelected(5);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Shows the text tool's font, size and opacity. It listens to the ToolManager rather than to
     * the tool, and refreshes when a text tool is deselected.
     */
    private static final class TextPanel {
        private View backButton;
        private TextView activeFont;
        private SliderButton sizeSlider;
        private SliderButton alphaSlider;

        private View settingsButton;

        private StageToolsMenu owner;
        private ToolManager toolManager;
        private TextTool textTool;

        public TextPanel(StageToolsMenu owner, View panel) {
            final Context context = panel.getContext();
            this.owner = owner;

            activeFont = (TextView) panel.findViewById(R.id.activeFont);
            backButton = panel.findViewById(R.id.back);
            sizeSlider = (SliderButton) panel.findViewById(R.id.toolSize);
            alphaSlider = (SliderButton) panel.findViewById(R.id.toolAlpha);

            settingsButton = panel.findViewById(R.id.toolSettings);
            settingsButton.setVisibility(View.INVISIBLE);

            // Size positions are whole points from 1 to 300, passed to the tool without any
            // scaling.
            PtFormatter singleDecimalFormatter = new PtFormatter();
            sizeSlider.setOnSliderListener(sliderListener);
            sizeSlider.setMin(1);
            sizeSlider.setMax(300);
            sizeSlider.setButtonTextFormatter(singleDecimalFormatter);
            sizeSlider.setPopupTextFormatter(singleDecimalFormatter);
            alphaDrawable = new CheckeredSwatchDrawable(context, false);
            alphaPopupDrawable = new CheckeredSwatchDrawable(context, true);
            alphaSlider.setButtonImageDrawable(alphaDrawable);
            alphaSlider.setOnSliderListener(sliderListener);
            alphaSlider.setMin(0);
            alphaSlider.setMax(100);
            alphaSlider.setPopupImageDrawable(alphaPopupDrawable);
            alphaSlider.setPopupTextFormatter(new PercentFormatter());

            alphaSlider.setPopupOnDownDisabled(true);

            backButton.setOnClickListener(clickListener);
            activeFont.setOnClickListener(clickListener);
            sizeSlider.setOnClickListener(clickListener);
            alphaSlider.setOnClickListener(clickListener);
            settingsButton.setOnClickListener(clickListener);
        }

        /**
         * Stores the manager and listens for tool events. The text tool itself is left for
         * showTextMenu to fetch.
         */
        public void bind(ToolManager toolManager) {
            this.toolManager = toolManager;
            toolManager.addListener(toolListener);
        }

        /**
         * The font is loaded from the tool's font URI through TypefaceCache. The size is used as
         * is, an opacity of 0.75 becomes position 75, and both swatches take the text color.
         */
        void refresh(TextTool textTool) {
            activeFont.setTypeface(TypefaceCache.loadTypefaceFromUri(
                    owner.getContext(), textTool.fontUri));
            sizeSlider.setPosition(textTool.getTextSizeDp());
            alphaSlider.setPosition((int) (textTool.getOpacity() * 100));
            alphaDrawable.setColor(textTool.getColor());
            alphaPopupDrawable.setColor(textTool.getColor());
        }

        // The tool listener is detached while sliding so the slider is not moved by its own changes
        private SliderButton.OnSliderListener sliderListener = new SliderButton.OnSliderListener() {

            @Override
            public void onSlideStart() {
                toolManager.removeListener(toolListener);
            }

            @Override
            public void onSlideEnd(SliderButton sliderButton) {
                final int id = sliderButton.getId();
                if(R.id.toolSize == id)
                    textTool.setTextSize(sliderButton.getPosition());
                else if(R.id.toolAlpha == id)
                    textTool.setOpacity(sliderButton.getPosition()/100f);

                toolManager.addListener(toolListener);
            }

            @Override
            public void onPositionChanged(int position, boolean fromUser) {

            }
        };

        CheckeredSwatchDrawable alphaDrawable;
        CheckeredSwatchDrawable alphaPopupDrawable;


        /**
         * Refreshes when the deselected tool is a TextTool, reading that tool's state at that
         * moment.
         */
        ToolManager.ToolManagerListener toolListener = new ToolManager.ToolManagerListener() {

            @Override
            public void onToolDeselected(Tool tool) {
                if(tool instanceof TextTool)
                    refresh((TextTool) tool);
            }
        };

        /**
         * Tapping the font label sends code 4. The other codes match the brush panel.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.activeFont:
                        owner.stageToolsListener.onToolSelected(4);
                        break;

                    case R.id.back:
                        owner.updateSelection(true);
                        break;

                    case R.id.toolSize:
                        owner.stageToolsListener.onToolSelected(2);
                        break;

                    case R.id.toolAlpha:
                        owner.stageToolsListener.onToolSelected(1);
                        break;

                    case R.id.toolSettings:
                        owner.stageToolsListener.onToolSelected(5);
                        break;
                }
            }
        };
    }

    /**
     * Moves the selector between two rectangles in two phases: one pair of edges leads in the
     * first half and the other pair trails in the second half. startBounds and endBounds must be
     * set before the animation runs, because applyTransformation reads them on every frame.
     */
    private final class SelectorAnimation extends Animation {
        private Rect startBounds, endBounds;
        private float moveEndFraction = 0.5f;
        private float resizeStartFraction = 0.5f;
        /**
         * Set and cleared by the animation listener below; read by onLayout.
         */
        public boolean animating;

        public SelectorAnimation() {
            super();
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation destinationTransform) {
            int l,r,b,t;
            int translateRight = endBounds.right - startBounds.right;
            int translateBottom = endBounds.bottom - startBounds.bottom;
            int translateLeft = endBounds.left - startBounds.left;
            int translateTop = endBounds.top - startBounds.top;
            // This branch applies only when neither the right edge nor the bottom edge increases.
            // Any growth on either one takes the else branch.
            if (translateRight <= 0 && translateBottom <= 0) {
                if(interpolatedTime <= moveEndFraction) {
                    l = startBounds.left + (int) (translateLeft * (interpolatedTime / moveEndFraction));
                    t = startBounds.top + (int) (translateTop * (interpolatedTime / moveEndFraction));
                } else {
                    l = endBounds.left;
                    t = endBounds.top;
                }

                if (interpolatedTime > resizeStartFraction) {
                    r = startBounds.right + (int) (translateRight * ((interpolatedTime - resizeStartFraction) / (1f - resizeStartFraction)));
                    b = startBounds.bottom + (int) (translateBottom * ((interpolatedTime - resizeStartFraction) / (1f - resizeStartFraction)));
                } else {
                    r = startBounds.right;
                    b = startBounds.bottom;
                }

            } else {
                if(interpolatedTime <= moveEndFraction) {
                    r = startBounds.right + (int) (translateRight * (interpolatedTime / moveEndFraction));
                    b = startBounds.bottom + (int) (translateBottom * (interpolatedTime / moveEndFraction));
                } else {
                    r = endBounds.right;
                    b = endBounds.bottom;
                }

                if (interpolatedTime > resizeStartFraction) {
                    l = startBounds.left + (int) (translateLeft * ((interpolatedTime - resizeStartFraction) / (1f - resizeStartFraction)));
                    t = startBounds.top + (int) (translateTop * ((interpolatedTime - resizeStartFraction) / (1f - resizeStartFraction)));
                } else {
                    l = startBounds.left;
                    t = startBounds.top;
                }
            }
            // Lays the selector out directly, so its real bounds change on every frame rather than
            // only its drawn position.
            selector.layout(l, t, r, b);
        }
    }

    /**
     * Each formatter returns the number text and its unit separately through
     * SliderButton.TextFormatter. This one shows the raw position, so position 40 reads as 40 with
     * unit %.
     */
    static final class PercentFormatter implements SliderButton.TextFormatter {
        @Override
        public String formatValue(int value) {
            return "" + value;
        }

        @Override
        public String getUnitText() {
            return "%";
        }
    }

    /**
     * Shows the raw position as whole points, matching the text size slider.
     */
    static final class PtFormatter implements SliderButton.TextFormatter {
        @Override
        public String formatValue(int value) {
            return Integer.toString(value);
        }

        @Override
        public String getUnitText() {
            return "pt";
        }
    }

    /**
     * Position 37 shows as 3.7 with unit mm, the same tenths scale the size sliders use.
     */
    static final class MmFormatter implements SliderButton.TextFormatter {
        @Override
        public String formatValue(int value) {
            return Float.toString(NumberUtils.roundToHundredths(value / 10f, 2));
        }

        @Override
        public String getUnitText() {
            return "mm";
        }
    }

    /**
     * Maps brush kinds 1 to 4 to small icons set as the view's background. Any other value leaves
     * the current background unchanged.
     */
    public static void setBrushIcon(ImageView view, int which) {
        switch (which) {
            case 2:
                view.setBackgroundResource(R.drawable.ic_brush_pencil_small);
                break;
            case 1:
                view.setBackgroundResource(R.drawable.ic_brush_pen_small);
                break;
            case 3:
                view.setBackgroundResource(R.drawable.ic_brush_base_small);
                break;
            case 4:
                view.setBackgroundResource(R.drawable.ic_brush_highlighter_small);
                break;
        }
    }

    /** Receives 1 for opacity, 2 for size, 3 for brush, 4 for font and 5 for settings. */
    public interface OnStageToolsListener {
        void onToolSelected(int tool);
    }

    /**
     * Shows the fill tool's color on a disabled opacity slider. Taps on the slider and on the
     * hidden settings button are forwarded to the owner's listener.
     */
    private static final class FillPanel {
        private View backButton;

        private SliderButton alphaSlider;
        private View settingsButton;

        private StageToolsMenu owner;
        private ToolManager toolManager;
        private FloodFillTool floodFill;

        private View panelView;
        private CheckeredSwatchDrawable alphaButtonDrawable;
        private CheckeredSwatchDrawable alphaPopupDrawable;

        FillPanel(StageToolsMenu owner, View panel) {
            this.owner = owner;
            panelView = panel;

            backButton = panel.findViewById(R.id.back);
            alphaSlider = (SliderButton) panel.findViewById(R.id.toolAlpha);
            alphaSlider.setSliderDisabled(true);

            settingsButton = panel.findViewById(R.id.toolSettings);
            settingsButton.setVisibility(View.INVISIBLE);

            alphaButtonDrawable = new CheckeredSwatchDrawable(panel.getContext(), false);
            alphaPopupDrawable = new CheckeredSwatchDrawable(panel.getContext(), true);
            alphaSlider.setButtonImageDrawable(alphaButtonDrawable);
            alphaSlider.setPopupImageDrawable(alphaPopupDrawable);
            alphaSlider.setOnSliderListener(sliderListener);
            alphaSlider.setMin(0);
            alphaSlider.setMax(100);

            backButton.setOnClickListener(clickListener);
            alphaSlider.setOnClickListener(clickListener);
            settingsButton.setOnClickListener(clickListener);
        }

        /**
         * Fetches the fill tool here, unlike TextPanel, so refresh can run as soon as the manager
         * is bound.
         */
        public void bind(ToolManager toolManager) {
            this.toolManager = toolManager;
            toolManager.addListener(toolListener);
            floodFill = (FloodFillTool)toolManager.getTool(5);
        }

        // The tool listener is detached while sliding so the slider is not moved by its own changes
        private SliderButton.OnSliderListener sliderListener = new SliderButton.OnSliderListener() {

            @Override
            public void onSlideStart() {
                toolManager.removeListener(toolListener);
            }

            @Override
            public void onSlideEnd(SliderButton sliderButton) {
                // Only the alpha slider is wired to this listener. Position 60, for example, sets
                // the fill opacity to 0.6.
                final int id = sliderButton.getId();
                if(R.id.toolAlpha == id)
                    floodFill.setOpacity(sliderButton.getPosition()/100f);

                toolManager.addListener(toolListener);
            }

            @Override
            public void onPositionChanged(int position, boolean fromUser) {

            }
        };

        /**
         * Refreshes the panel when the deselected tool is the flood fill tool.
         */
        ToolManager.ToolManagerListener toolListener = new ToolManager.ToolManagerListener() {

            @Override
            public void onToolDeselected(Tool tool) {
                if(tool instanceof FloodFillTool)
                    refresh();
            }
        };

        /**
         * The slider is always set to 100; only the swatches follow the fill color.
         */
        void refresh() {
            alphaSlider.setPosition(100);
            alphaButtonDrawable.setColor(floodFill.fillColor);
            alphaPopupDrawable.setColor(floodFill.fillColor);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same codes as the other panels: back returns to the main row, 1 is opacity and 5
                // is settings.
                switch (v.getId()) {
                    case R.id.back:
                        owner.updateSelection(true);
                        break;

                    case R.id.toolAlpha:
                        owner.stageToolsListener.onToolSelected(1);
                        break;

                    case R.id.toolSettings:
                        owner.stageToolsListener.onToolSelected(5);
                        break;

                }
            }
        };
    }

}
