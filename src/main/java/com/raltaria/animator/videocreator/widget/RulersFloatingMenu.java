package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raltaria.animator.videocreator.canvas.ToolManager;
import com.raltaria.animator.videocreator.canvas.tool.DrawTool;
import com.sketch3d.animationmaker.paint.draw.creator.R;

/**
 * Floating card with three ruler buttons (straight, oval, square) that pick the ruler used by the
 * draw tool; at most one button is activated at a time.
 */
public class RulersFloatingMenu extends CardView {
    private View straightButton;
    private View ovalButton;
    private View squareButton;

    private ToolManager toolManager;

    /**
     * @param context The Context the view is running in, through which it can
     * 			access the current theme, resources, etc.
     */
    public RulersFloatingMenu(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * @param context The Context the view is running in, through which it can
     * 			access the current theme, resources, etc.
     */
    public RulersFloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * @param context The Context the view is running in, through which it can
     * 			access the current theme, resources, etc.
     */
    public RulersFloatingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Swallows all touches for the child buttons while disabled or while the active tool is
        // busy, so a ruler cannot change mid-stroke. setToolManager must have been called before
        // the first touch, or this throws.
        return !isEnabled() || toolManager.isActiveToolBusy();
    }

    private void initViews(Context c) {
        setRadius(c.getResources().getDimension(R.dimen.stage_helper_menu_edge_radius));
        setCardElevation(c.getResources().getDimension(R.dimen.stage_helper_menu_elevation));

        inflate(c, R.layout.merge_rulers_floating_menu, this);

        straightButton = findViewById(R.id.actionHelperRulerStraight);
        ovalButton = findViewById(R.id.actionHelperRulerOval);
        squareButton = findViewById(R.id.actionHelperRulerSquare);

        straightButton.setOnClickListener(toolClickListener);
        ovalButton.setOnClickListener(toolClickListener);
        squareButton.setOnClickListener(toolClickListener);
    }

    public void setToolManager(ToolManager manager) {
        toolManager = manager;
    }

    // Ruler types: 1 = straight, 2 = oval, 3 = square.
    private void selectTool(DrawTool drawTool, int type, boolean apply) {
        // All three are cleared first so an unknown type leaves no button highlighted.
        straightButton.setActivated(false);
        ovalButton.setActivated(false);
        squareButton.setActivated(false);

        switch (type) {
            case 1:
                straightButton.setActivated(true);
                break;
            case 2:
                ovalButton.setActivated(true);
                break;
            case 3:
                squareButton.setActivated(true);
                break;
        }
        // apply is false when only mirroring the tool's existing type, so the tool is not written
        // back to.
        if (apply) {
            drawTool.setRulerType(type);
        }
    }

    private OnClickListener toolClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tool 9 is cast to DrawTool; the listener relies on that slot always holding one.
            DrawTool drawTool = (DrawTool) toolManager.getTool(9);

            // The activated state doubles as the current selection, so no separate field tracks
            // it.
            if (v.isActivated()) {
                // Tapping the active ruler turns rulers off: the ruler is reset, snapping stops and
                // no button stays highlighted.
                drawTool.ruler.reset();
                drawTool.setSnapEnabled(false);
                selectTool(drawTool, 0, false);
            } else {
                // Picking a ruler turns snapping to it on.
                drawTool.setSnapEnabled(true);
                switch (v.getId()) {
                    case R.id.actionHelperRulerStraight:
                        selectTool(drawTool, 1, true);
                        break;
                    case R.id.actionHelperRulerOval:
                        selectTool(drawTool, 2, true);
                        break;
                    case R.id.actionHelperRulerSquare:
                        selectTool(drawTool, 3, true);
                        break;
                }
            }
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Ignores visibility changes coming from ancestors; only this view becoming visible
        // resyncs the highlight with drawTool.rulerType, while snapping to it is on.
        if (this == changedView && visibility == VISIBLE) {
            DrawTool drawTool = (DrawTool) toolManager.getTool(9);

            selectTool(drawTool, drawTool.snapEnabled ? drawTool.rulerType : 0, false);
        }
    }
}
