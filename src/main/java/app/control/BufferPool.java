package app.control;

import app.capture.Log4jLogger;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class BufferPool {

    public static final Log4jLogger log=new Log4jLogger("ByteBufferPool");

    public static BufferPool instance;
    public final ConcurrentLinkedQueue<ByteBuffer> buffers = new ConcurrentLinkedQueue<ByteBuffer>();

    public BufferPool() {
        for (int i = 0; i < 10; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            buffers.add(buffer);
        }
    }

    public static synchronized BufferPool getInstance()
    {
        if (instance == null)
        {
            synchronized (BufferPool.class)
            {
                if (instance == null)
                {
                   instance = new BufferPool();

                }
            }

        }
        return instance;
    }

    public ByteBuffer acquire() {
        ByteBuffer buffer = buffers.poll();
        // If the pool is empty, create a new buffer
        if (buffer == null) {
            buffer = ByteBuffer.allocate(1024);
            log.warn("* ByteBuffer allocate: " + buffer);
        }else {
            buffer.clear();
        }

        return buffer;
    }


    public ByteBuffer copyToBuffer(byte[] data)
    {
        ByteBuffer buffer=null;

        if(data.length<=1024)
        {
            buffer = acquire();
            buffer.put(data);
            buffer.flip();
        }else
            buffer=ByteBuffer.wrap(data);

        return buffer;
    }

    public void release(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        
        if(buffer.capacity()!=1024)
        {
            return;
        }
        ConcurrentLinkedQueue<ByteBuffer> pool = buffers;
        try {
            // Return the buffer to the pool
            
            int sz = pool.size();
            if(sz>=10)
            {
                log.warn("* exceeding the specified pool size(" + 10 + "): " + sz);
            }else
                buffers.offer(buffer);
            
           
        } catch (Exception e) {
           log.error("release byte buffer:", e);
        }
    }
}
