// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): the Flutter engine is not rebuilt;
// it holds a DartExecutor whose messenger carries the channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
