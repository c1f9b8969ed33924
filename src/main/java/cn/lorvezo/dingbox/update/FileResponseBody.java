package cn.lorvezo.dingbox.update;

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
    public MediaType a() {
        return response.h().a();
    }

    @Override
    public long b() {
        return response.h().b();
    }

    @Override
    public BufferedSource c() {
        ForwardingSource source = new ForwardingSource(response.h().c()) {
            long bytesRead = 0;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long _byteCount = super.read(sink, byteCount);
                bytesRead += _byteCount == -1 ? 0 : _byteCount;
                FileLoadEvent event = new FileLoadEvent();
                event.setReadBytes(bytesRead);
                event.setTotalBytes(FileResponseBody.this.b());
                DingBus.getInstance().post(event);
                return _byteCount;
            }
        };

        return Okio.buffer(source);
    }
}
