package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Contract of an activity result launcher. Kind 1 (the only one the app registers) starts the
 * given intent for a result and hands back its result code and intent as a ResultData.
 */
public final class ResultContract extends ActivityResultContract<Intent, ResultData> {
    /** Start an intent for a result. */
    public static final int START_ACTIVITY_FOR_RESULT = 1;

    public final int kind;

    public ResultContract(int kind) {
        if (kind != START_ACTIVITY_FOR_RESULT) {
            throw new IllegalArgumentException("Unknown result contract kind " + kind);
        }
        this.kind = kind;
    }

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public ResultData parseResult(int resultCode, Intent intent) {
        return new ResultData(resultCode, intent);
    }
}
