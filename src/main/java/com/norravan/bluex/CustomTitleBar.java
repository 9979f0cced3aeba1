/*
 * Compound navigation bar that inflates its own layout into this RelativeLayout, then applies the
 * title text and three icons from XML attributes. Construction runs initView, then init, then
 * hides the BLE icon and the right button, so callers must call the show methods to reveal them.
 * Click listeners for the side buttons are attached afterwards through the setters.
 */
package com.norravan.bluex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 自定义导航栏：左侧按钮、标题、BLE图标、右侧按钮
 */
public class CustomTitleBar extends RelativeLayout{
    private TextView tvTitle;//中间标题
    private ImageView leftImage,rightImage,imgVBleLogo;//左右按钮及BLE图标

    /**
     * Only the attribute-set constructor exists, so the bar is built by XML inflation with layout
     * attributes.
     */
    public CustomTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the children directly to this view and returns this
        // view, so the lookups below search inside the bar.
        View v = LayoutInflater.from(context).inflate(R.layout.navigationbar, this);//指定布局文件以及放置导航栏位置
        leftImage = v.findViewById(R.id.navigationbar_leftImage);
        imgVBleLogo = v.findViewById(R.id.ble_logo);
        tvTitle = v.findViewById(R.id.navigationbar_title);
        rightImage = v.findViewById(R.id.navigationbar_rightImage);
        init(context,attrs);
        // The icons are already set at this point but start hidden. INVISIBLE keeps their space in
        // the layout, so showing them later does not shift the title.
        showBleLogo(false);
        showRightButton(false);
    }

    /**
     * Public, so the text and icons can be reapplied from another attribute set. It needs the
     * views found by initView first.
     */
    public void init(Context context, AttributeSet attrs) {
        // A missing attribute falls back to the default drawables given below. A missing title
        // yields null, which the TextView displays as empty text.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomTitleBar);
        String title = a.getString(R.styleable.CustomTitleBar_titleText);
        int leftImageResId = a.getResourceId(R.styleable.CustomTitleBar_leftIcon, R.drawable.left_logo);
        int rightImageResId = a.getResourceId(R.styleable.CustomTitleBar_rightIcon, R.drawable.photo);
        int bleImageResId = a.getResourceId(R.styleable.CustomTitleBar_bleIcon, R.drawable.ble_logo2);
        // The TypedArray is recycled only after every value has been copied into a local.
        a.recycle();
        tvTitle.setText(title);//设置标题文字
        leftImage.setImageResource(leftImageResId);//设置左侧按钮图标
        rightImage.setImageResource(rightImageResId);//设置右侧按钮图标
        imgVBleLogo.setImageResource(bleImageResId);
    }

    /**
     * 左侧按钮点击事件
     * @param onClickListener
     */
    public void setLeftIconOnClickListener(OnClickListener onClickListener) {
        leftImage.setOnClickListener(onClickListener);
    }

    /**
     * 右侧按钮点击事件
     * @param onClickListener
     */
    public void setRightIconOnClickListener(OnClickListener onClickListener) {
        rightImage.setOnClickListener(onClickListener);
    }

    /**
     * 设置ble按钮是否显示
     * @param toshow
     */
    public void showBleLogo(boolean toshow){
        if(toshow)
            imgVBleLogo.setVisibility(View.VISIBLE);
        else
            imgVBleLogo.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置右侧按钮是否显示
     * @param toshow
     */
    public void showRightButton(boolean toshow){
        if(toshow)
            rightImage.setVisibility(View.VISIBLE);
        else
            rightImage.setVisibility(View.INVISIBLE);
    }

}
