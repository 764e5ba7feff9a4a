/* Stand-in for the maker's record sync SDK: several record operations sent together. */
package com.xiaomi.opensdk.pdc;

import java.util.ArrayList;
import java.util.List;

public class BatchUploadOperation {
    private final SyncFactory mFactory;
    private final List<UploadOperation> mOperations = new ArrayList<>();

    BatchUploadOperation(SyncFactory factory) {
        mFactory = factory;
    }

    public void add(UploadOperation operation) {
        mOperations.add(operation);
    }

    public boolean isEmpty() {
        return mOperations.isEmpty();
    }

    public Result execute() throws SyncException {
        Result result = new Result();
        for (UploadOperation operation : mOperations) {
            result.mSubResults.add(mFactory.run(operation));
        }
        return result;
    }

    public static class Result {
        final List<UploadOperation.Result> mSubResults = new ArrayList<>();

        public int getSubResultCount() {
            return mSubResults.size();
        }

        public UploadOperation.Result getSubResultAt(int index) {
            return mSubResults.get(index);
        }
    }
}
