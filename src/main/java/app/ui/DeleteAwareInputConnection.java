/*
 * Wraps a TextView's input connection so that each delete request goes first to a DeleteHandler
 * built with 4. The wrapped connection handles a request only when the handler returns false. When
 * a ThemeHolder is supported and applies, the constructor also lets its adjuster change the editor
 * info, creating an empty extras bundle first if none is present.
 */
package app.ui;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

public final class DeleteAwareInputConnection extends InputConnectionWrapper {
  public final TextView textView;
  public final DeleteHandler deleteHandler;

  public DeleteAwareInputConnection(TextView textView, InputConnection target, EditorInfo editorInfo) {
    // Passing false makes the wrapper immutable, so the platform rejects any later setTarget call.
    super(target, false);
    this.textView = textView;
    this.deleteHandler = new DeleteHandler(4);
    if (ThemeHolder.isSupported()) {
      ThemeHolder holder = ThemeHolder.get();
      if (holder.shouldApply() && editorInfo != null) {
        if (editorInfo.extras == null) {
          editorInfo.extras = new Bundle();
        }

        holder.infoAdjuster.adjust(editorInfo);
      }
    }

  }

  @Override
  public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
    // The handler gets the live editable text; false means the lengths count UTF-16 units, while
    // the code-point variant below passes true.
    return this.deleteHandler.handleDelete(this, this.textView.getEditableText(), beforeLength, afterLength, false) || super.deleteSurroundingText(beforeLength, afterLength);
  }

  @Override
  public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
    return this.deleteHandler.handleDelete(this, this.textView.getEditableText(), beforeLength, afterLength, true) || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
  }
}
