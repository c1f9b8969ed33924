/*
 * Response body that passes type, length and bytes through from the wrapped response while
 * counting the bytes read. Every read posts a FileLoadEvent to DingBus with the running count and
 * the total length, including the final read that returns -1.
 */
package com.evrodor.dingbox.dingbox.upgrade;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class FileResponseBody extends ResponseBody {
    Response response;

    public FileResponseBody(Response response) {
        this.response = response;
    }

    @Override
    public MediaType contentType() {
        return response.body().contentType();
    }

    @Override
    public long contentLength() {
        // OkHttp gives -1 when the length is unknown, and that value then becomes the event total.
        return response.body().contentLength();
    }

    @Override
    public BufferedSource source() {

        return Okio.buffer(new ForwardingSource(response.body().source()) {
            // The counter belongs to this source, so each call to source() counts from zero.
            long bytes = 0;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                bytes += read == -1 ? 0 : read;
                FileLoadEvent fileLoadEvent = new FileLoadEvent();
                fileLoadEvent.setProgress(bytes);
               fileLoadEvent.setTotal(contentLength());
                DingBus.newInstance().post(fileLoadEvent);
                return read;
            }
        });
    }
}
