package com.zalberio.completetrainerapps.fragments.customtraining;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.MessageLogger;

class CustomProgramFragment$2 implements Callback<API.Envelope<String>> {
   public final CustomProgramFragment fragment;

   public CustomProgramFragment$2(CustomProgramFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onFailure(Call<API.Envelope<String>> call, Throwable throwable) {
      MessageLogger.showToast(R.string.error_api_general_short);
      fragment.resetImageUploadState();
   }

   @Override
   public final void onResponse(Call<API.Envelope<String>> call, Response<API.Envelope<String>> response) {
      CustomProgramFragment fragment = this.fragment;
      if(response.isSuccessful() && response.body() != null) {
         // Status 0 is success: the returned image name is downloaded on the background queue,
         // and the download runnable then posts the result back to the main thread.
         if(((API.Envelope)response.body()).status == 0) {
            String data = (String)((API.Envelope)response.body()).data;
            App.postToBackgroundThread(new ImageDownloadRunnable(this, data, 0));
         } else if(((API.Envelope)response.body()).status == 1202) {
            MessageLogger.logError("Image dimensions too small");
            fragment.resetImageUploadState();
         } else {
            MessageLogger.showToast(R.string.error_api_general_short);
            fragment.resetImageUploadState();
         }
      } else {
         MessageLogger.showToast(R.string.error_api_general_short);
         fragment.resetImageUploadState();
      }

   }
}
