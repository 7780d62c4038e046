/*
 * Builds and maintains the same starting content as the 208 store, but on the ContentArchive209
 * and VerifiedRanges209 helpers. It still reads content208.json and requires schema 208, so both
 * stores share one folder layout under ah-content208/<contentId>. prepare handles packages one at
 * a time: it revalidates a package that has a ready marker, and otherwise checks free space,
 * fetches its chunks over HTTPS into a .partial zip, installs it through a .stage- folder and
 * writes the marker. complete.json is written only at the very end, after every package is in
 * place.
 */
package com.cocos.game;

import android.content.Context;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentStore209 {
    public interface Listener { void progress(String phase, long bytes, long total); }

    /**
     * downloads lives inside root, so partial packages share the content folder and its free-space
     * check.
     */
    final Context context; final JSONObject manifest; final File root, downloads;
    final String id; final int chunk; final long total;

    public ContentStore209(Context c) throws Exception {
        context=c.getApplicationContext(); ByteArrayOutputStream o=new ByteArrayOutputStream();
        // The whole manifest is buffered in 16 KB reads before parsing, because JSONObject takes
        // the full text as one String.
        try(InputStream in=c.getAssets().open("content208.json")){byte[] b=new byte[16384];int r;while((r=in.read(b))!=-1)o.write(b,0,r);}
        manifest=new JSONObject(new String(o.toByteArray(),"UTF-8")); if(manifest.getInt("schema")!=208) throw new IOException("Versi data awal tidak sesuai");
        id=manifest.getString("contentId"); if(!id.matches("[a-f0-9]{24}")) throw new IOException("ID data awal tidak valid");
        root=new File(c.getFilesDir(),"ah-content208/"+id); downloads=new File(root,".downloads"); if(!downloads.isDirectory()&&!downloads.mkdirs()) throw new IOException("Folder data game tidak dapat dibuat");
        // chunk is the chunk size passed to transfer, and total is the sum of every package's
        // compressed bytes.
        chunk=manifest.getInt("chunkBytes"); JSONArray p=manifest.getJSONArray("packages"); long t=0; for(int i=0;i<p.length();i++)t+=p.getJSONObject(i).getLong("bytes"); total=t;
    }

    /**
     * Maps each file name to its expected size and SHA-256 in manifest order. A duplicate name
     * throws instead of silently replacing the earlier entry.
     */
    Map<String,ContentArchive209.Entry> entries(JSONObject p) throws Exception {
        Map<String,ContentArchive209.Entry>r=new LinkedHashMap<>();JSONArray f=p.getJSONArray("files");
        for(int i=0;i<f.length();i++){JSONObject o=f.getJSONObject(i);String n=o.getString("name");if(r.put(n,new ContentArchive209.Entry(n,o.getLong("bytes"),o.getString("sha256")))!=null)throw new IOException("Daftar aset ganda");}
        return r;
    }

    // Writes to a ".pending" file first, then replaces the target with it.
    static void marker(File target,String value) throws IOException {
        File temp=new File(target.getParentFile(),target.getName()+".pending");
        try(FileOutputStream o=new FileOutputStream(temp)){o.write(value.getBytes("UTF-8"));o.getFD().sync();}
        if(target.exists()&&!target.delete())throw new IOException("Status data lama tidak dapat diganti");
        if(!temp.renameTo(target))throw new IOException("Status data tidak dapat disimpan");
    }

    public void prepare(boolean verifyBytes,Listener ui) throws Exception {
        // Deleting complete.json first means an interrupted or failed run never looks finished;
        // base counts the bytes of finished packages for progress.
        JSONArray p=manifest.getJSONArray("packages");File complete=new File(root,"complete.json");if(complete.exists())complete.delete();long base=0;
        for(int pi=0;pi<p.length();pi++){
            VerifiedRanges209.cancelled();JSONObject pkg=p.getJSONObject(pi);String sha=pkg.getString("sha256"),file=pkg.getString("file");long bytes=pkg.getLong("bytes");
            // The zip name must equal the package hash plus .zip, and the hash must be 64
            // lowercase hex characters, since it is reused in marker, stage and URL paths.
            if(!file.equals(sha+".zip")||!sha.matches("[a-f0-9]{64}"))throw new IOException("Nama paket tidak valid");
            Map<String,ContentArchive209.Entry>exp=entries(pkg);File ready=new File(root,".ready-"+sha);String phase="Paket "+(pi+1)+" dari "+p.length();
            ui.progress("Memeriksa data · "+phase,base,total);
            // A ready marker alone is not trusted. Files are rechecked by size, and by hash when
            // verifyBytes is true. A marker that fails the check is deleted.
            if(ready.isFile()&&ContentArchive209.valid(root,exp.values(),verifyBytes)){base+=bytes;ui.progress("Data tersimpan · "+phase,base,total);continue;}if(ready.exists())ready.delete();
            // Remaining download plus expanded size plus a 64 MB reserve must fit.
            File partial=new File(downloads,file+".partial");long available=new StatFs(root.getAbsolutePath()).getAvailableBytes();
            // Example: 30 MB still to download, 80 MB expanded and the 64 MB reserve give need =
            // 174 MB. If 170 MB is free, the shortfall of 4 MB is reported as 4 + 1 = 5 MB.
            long need=Math.max(0L,bytes-partial.length())+pkg.getLong("expandedBytes")+67108864L;
            if(available<need)throw new IOException("Ruang internal belum cukup. Kosongkan setidaknya "+((need-available)/1048576L+1L)+" MB lagi, lalu Coba lagi. Data yang sudah utuh tetap tersimpan.");
            JSONArray ch=pkg.getJSONArray("chunks");String[]ids=new String[ch.length()];for(int i=0;i<ids.length;i++)ids[i]=ch.getString(i);
            // No chunk is requested unless the manifest base URL plus the file name falls under
            // the fixed content prefix for this id.
            if(!(manifest.getString("baseUrl")+file).startsWith("https://game2.content.example/client-content/base208/"+id+"/"))throw new IOException("Alamat data awal ditolak");
            String chunkUrl=manifest.getString("baseUrl")+"chunks/"+sha+"/";long done=base;
            // done freezes base for the lambdas. Each chunk request reports done, plus the package
            // bytes already copied, plus the bytes received so far in the current chunk.
            VerifiedRanges209.Source source=(i,copied,length,attempt)->part(chunkUrl+i+"-"+ids[i]+".part",length,attempt,v->ui.progress("Mengunduh · "+phase,done+copied+v,total));
            VerifiedRanges209.transfer(partial,bytes,chunk,ids,sha,source,v->ui.progress("Mengunduh · "+phase,done+v,total));
            // The order matters: install must succeed before the ready marker is written, and the
            // partial zip is removed only after the marker, so a failure leaves the download to
            // resume.
            base+=bytes;ui.progress("Memeriksa dan memasang data · "+phase,base,total);ContentArchive209.install(partial,root,new File(root,".stage-"+sha),exp);marker(ready,sha);if(!partial.delete())throw new IOException("Paket sementara tidak dapat dibersihkan");
        }
        // The completion record carries the content id and resource revision 207.
        marker(complete,"{\"contentId\":\""+id+"\",\"resourceRevision\":207}");ui.progress("Data awal siap",total,total);
    }

    /**
     * Downloads one chunk into a byte array of exactly length bytes. It sends no-cache and
     * identity encoding and rejects redirects, any non-200 status, and a mismatched Content-Length
     * or Content-Encoding.
     */
    static byte[] part(String url,int length,int attempt,VerifiedRanges209.Progress progress)throws Exception{
        HttpURLConnection h=(HttpURLConnection)new URL(url+"?attempt="+attempt).openConnection();
        try{h.setConnectTimeout(20000);h.setReadTimeout(45000);h.setInstanceFollowRedirects(false);h.setRequestProperty("Accept-Encoding","identity");h.setRequestProperty("Cache-Control","no-cache, no-transform");h.setRequestProperty("User-Agent","AnimeHeroes-Content/208");
            if(h.getResponseCode()!=200)throw new IOException("Server belum memberikan potongan data yang sesuai");String contentLength=h.getHeaderField("Content-Length");if(contentLength!=null&&Long.parseLong(contentLength)!=length)throw new IOException("Ukuran potongan data tidak sesuai");String encoding=h.getHeaderField("Content-Encoding");if(encoding!=null&&!encoding.equalsIgnoreCase("identity"))throw new IOException("Pengodean paket berubah");
            // Reads until the buffer is full or the stream ends, and throws if fewer than length
            // bytes arrived. Progress updates are limited to one per 200 ms, with the first read
            // reporting immediately because last starts at 0.
            byte[] b=new byte[length];int got=0;long last=0;try(InputStream in=h.getInputStream()){while(got<length){int r=in.read(b,got,length-got);if(r==-1)break;VerifiedRanges209.cancelled();got+=r;if(System.currentTimeMillis()-last>200){progress.update(got);last=System.currentTimeMillis();}}}if(got!=length)throw new IOException("Bagian data belum lengkap");return b;
        }finally{h.disconnect();}
    }
}
