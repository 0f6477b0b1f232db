package app.ui;

import com.google.flatbuffers.Table;

final public class FlatTable extends Table {
  final public int getRefValue() {
    // __offset gives 0 when the field is absent, and the value then defaults to 0.
    int o = this.__offset(6);
    int value;
    if (o != 0) {
      // the field stores a relative offset to the referenced int
      int fieldPos = o + this.bb_pos;
      int indirect_offset = this.bb.getInt(fieldPos) + fieldPos;
      value = this.bb.getInt(indirect_offset);
    } else {
      value = 0;
    }
    return value;
  }
}
