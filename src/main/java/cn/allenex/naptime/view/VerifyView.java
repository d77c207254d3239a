/*
 * A row of single-digit boxes for a numeric verification code that takes its input straight from
 * the soft keyboard, with no EditText. init fills a horizontal container with inflated box layouts
 * separated by spacer views, then wraps each box's TextView in a MyTextView that records whether
 * it holds a digit. A touch, or the window gaining focus, requests focus and shows the keyboard,
 * and onCreateInputConnection asks for a numeric keyboard. Digits and deletes handled by
 * MyKeyListener fill boxes left to right and clear them right to left, reporting completeness to
 * the OnInputListener after each one.
 */
package cn.allenex.naptime.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证页面View
 */
public class VerifyView extends LinearLayout{

    private static final String TAG = "VerifyView";

    /**
     * Holds the boxes in left-to-right order. Filling always takes the first empty box and
     * deleting always clears the last filled one, so the filled boxes always form a prefix of this
     * list.
     */
    private List<MyTextView> mTextViews;
    private InputMethodManager mInput;
    private LinearLayout mContainer;

    //默认是4个验证码输入框
    private int mCount = 4;

    /**
     * Stays null until setOnInputListener is called; checkIsFinish does nothing while it is null.
     */
    private OnInputListener mOnInputListener;

    /**
     * The other constructors all chain here, so init runs once. defStyleRes is accepted but not
     * passed on. The mCount field initializer has already run when init starts, because field
     * initializers run right after the super constructor returns.
     */
    public VerifyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    public VerifyView(Context context) {
        this(context, null);
    }

    public VerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * With mCount at 4 the container ends up with seven children: box, spacer, box, spacer, box,
     * spacer, box. Each spacer has zero width and weight 1, so the spacers share out the leftover
     * width.
     */
    private void init(Context context){
        setOrientation(LinearLayout.VERTICAL);
        // The view must be focusable to take key events and to be the target of the input
        // connection.
        setFocusable(true);
        setFocusableInTouchMode(true);
        mInput = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mTextViews = new ArrayList<>();
        LayoutParams containParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setLayoutParams(containParams);
        addView(mContainer);
        LayoutParams singleParam = new LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
        for (int i=0;i<mCount;i++){
            // Passing mContainer as root attaches each inflated box to the container straight
            // away, in order.
            LayoutInflater.from(context).inflate(R.layout.edittext_verify, mContainer);
            if(i<(mCount -1)){
                addSpaceView(context, singleParam);
            }
        }
        // This must run after the loop, because it reads the container's children to build
        // mTextViews.
        addTextViews();
        setOnKeyListener(new MyKeyListener());
    }

    /**
     * Only LinearLayout children are registered and the plain View spacers are skipped. A box
     * layout whose root is not a LinearLayout would never be registered.
     */
    private void addTextViews(){
        for(int i=0;i<mContainer.getChildCount();i++){
            View child = mContainer.getChildAt(i);
            if(child instanceof LinearLayout){
                TextView textView = child.findViewById(R.id.verify_text);
                mTextViews.add(new MyTextView(textView));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        switch (event.getAction()){
            // Consuming the press shows the keyboard. Any other action falls through to the
            // default handling.
            case MotionEvent.ACTION_DOWN:
                softInputShow();
                result=true;
                break;
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if(hasWindowFocus){
            // Showing the keyboard again whenever the window regains focus brings it back after
            // returning to the screen.
            softInputShow();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        //设置成数字键盘样式
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        //设置完成按钮为给予事件处理
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        // fullEditor is false, so the base connection keeps no editable text of its own for this
        // view.
        return new MyInputConnection(this,false);
    }

    private void softInputShow(){
        // Focus is requested first so that the keyboard is attached to this view.
        requestFocus();
        mInput.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    private void softInputHide(){
        mInput.hideSoftInputFromWindow(getWindowToken(),0);
    }

    private void addSpaceView(Context context,LayoutParams params){
        View view = new View(context);
        view.setLayoutParams(params);
        mContainer.addView(view);
    }

    /**
     * Writes the digit into the first empty box. For example, with "1","2",empty,empty and value
     * 7, the third box gets "7". When every box is filled the digit is dropped.
     */
    private void setValue(int value){
        for (MyTextView textView : mTextViews){
            if(!textView.getIsSet()){
                textView.setText(String.valueOf(value));
                break;
            }
        }
    }

    /**
     * 当输入框按删除时，删除最后一位以及输入的值
     */
    private void removeValue(){
        // Walks backwards and clears only the last filled box. If no box is filled, nothing
        // changes.
        for(int i = mTextViews.size()-1;i>=0;i--){
            MyTextView textView = mTextViews.get(i);
            if(textView.getIsSet()){
                textView.removeText();
                break;
            }
        }
    }

    /**
     * Joins the text of the filled boxes. Because they form a prefix, this reads the typed digits
     * in order, for example "12" after typing 1 and 2.
     */
    public String getValues(){
        StringBuffer curValue = new StringBuffer();
        for (MyTextView textView : mTextViews){
            if(textView.getIsSet()){
                curValue.append(textView.getText());
            }
        }
        return curValue.toString();
    }

    /**
     * Empties every box but does not call checkIsFinish, so the listener is not told.
     */
    public void clear(){
        for(int i = mTextViews.size()-1;i>=0;i--){
            MyTextView textView = mTextViews.get(i);
            if(textView.getIsSet()){
                textView.removeText();
            }
        }
    }

    public void setOnInputListener(OnInputListener listener){
        mOnInputListener = listener;
    }

    /**
     * Reports true only when every box is filled. It runs after each digit and each delete, so the
     * listener hears false again and again while the code is incomplete. It also hears true again
     * when a digit is typed into a full row.
     */
    private void checkIsFinish(){
        if(mOnInputListener != null){
            boolean isFinish = true;
            for (MyTextView textView : mTextViews){
                if(!textView.getIsSet()){
                    isFinish = false;
                }
            }
            if(isFinish){
                mOnInputListener.onFinish(true);
            }else{
                mOnInputListener.onFinish(false);
            }
        }
    }

    /**
     * Keeps its own filled flag instead of testing the TextView's text for emptiness.
     */
    private class MyTextView{
        private TextView mTextView;
        private boolean mIsSet;

        public MyTextView(TextView textView){
            mTextView = textView;
            mIsSet = false;
        }

        private void setText(CharSequence string){
            mTextView.setText(string);
            mIsSet = true;
        }

        private void removeText(){
            mTextView.setText("");
            mIsSet = false;
        }

        private CharSequence getText(){
            return mTextView.getText();
        }

        private boolean getIsSet(){
            return mIsSet;
        }
    }

    class MyKeyListener implements OnKeyListener{
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if(event.getAction() == KeyEvent.ACTION_DOWN && !event.isShiftPressed()){
                //num keyCode 数字0-9对应键盘keyCode 7-16
                if(keyCode>=KeyEvent.KEYCODE_0&&keyCode<=KeyEvent.KEYCODE_9){
                    // Subtracting KEYCODE_0 turns the key code into its digit; for example
                    // KEYCODE_5 gives 5.
                    setValue(keyCode-KeyEvent.KEYCODE_0);
                    checkIsFinish();
                    result = true;
                }
                //删除
                else if(keyCode == KeyEvent.KEYCODE_DEL){
                    removeValue();
                    checkIsFinish();
                    result = true;
                }
                else if(keyCode == KeyEvent.KEYCODE_ENTER){
                    // Enter only hides the keyboard. It does not check or report completeness.
                    softInputHide();
                    result = true;
                }
            }
            // Keys that are not handled, and all key-up events, return false so that other
            // handlers can still process them.
            return result;
        }
    }

    class MyInputConnection extends BaseInputConnection{

        public MyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean result = false;
            // A one-character backspace is turned into DEL down and up key events. These are
            // dispatched to the view, where MyKeyListener clears the last box. The result is true
            // only if both sends succeed. Any other deletion size goes to the base behaviour.
            if (1 == beforeLength && afterLength == 0) {
                //点击删除
                if(super.sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && super.sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))){
                    result = true;
                }
            }else{
                result = super.deleteSurroundingText(beforeLength, afterLength);
            }
            return result;
        }
    }

    public interface OnInputListener{

        /**
         * Receives true when every box holds a digit and false otherwise.
         */
        void onFinish(boolean isFinish);
    }
}
