/*
 * A card holding remove, horizontal flip and vertical flip buttons that act on whichever tool is
 * active in the assigned ToolManager. The three buttons share one click listener, which looks up
 * the active tool at click time and does nothing unless it implements Transformable.
 * setToolManager must be called before the menu is touched or clicked, since the click listener
 * and onInterceptTouchEvent both read toolManager without a null check.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raltaria.animator.videocreator.canvas.ToolManager;
import com.raltaria.animator.videocreator.canvas.tool.Tool;
import com.raltaria.animator.videocreator.canvas.tool.Transformable;
import com.sketch3d.animationmaker.paint.draw.creator.R;

public class TransformFloatingMenu extends CardView {
    private ToolManager toolManager;
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tool is read on every click, so the buttons follow tool changes without being
            // rewired.
            Tool tool = toolManager.activeTool;
            if (!(tool instanceof Transformable)) {
                return;
            }
            Transformable helper = (Transformable) tool;
            int id = view.getId();
            switch (id) {
                case R.id.actionHelperRemove:
                    helper.discard();
                    break;
                case R.id.actionHelperFlipH:
                    helper.flipHorizontal();
                    break;
                case R.id.actionHelperFlipV:
                    helper.flipVertical();
                    break;
            }
        }
    };

    public TransformFloatingMenu(Context context) {
        super(context);
        setupViews(context);
    }

    public TransformFloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public TransformFloatingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting keeps touches from the buttons while the menu is disabled or the active
        // tool reports it is busy.
        return !isEnabled() || toolManager.isActiveToolBusy();
    }

    private void setupViews(Context context) {
        setRadius(context.getResources().getDimension(R.dimen.stage_helper_menu_edge_radius));
        setCardElevation(context.getResources().getDimension(R.dimen.stage_helper_menu_elevation));
        // The buttons come from this inflated layout, so they exist before the listeners below are
        // attached.
        inflate(context, R.layout.merge_transform_floating_menu, this);

        findViewById(R.id.actionHelperRemove).setOnClickListener(clickListener);
        findViewById(R.id.actionHelperFlipH).setOnClickListener(clickListener);
        findViewById(R.id.actionHelperFlipV).setOnClickListener(clickListener);
    }

    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }
}
