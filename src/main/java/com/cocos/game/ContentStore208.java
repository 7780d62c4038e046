/*
 * Sets up the game's starting content on internal storage. The constructor loads the bundled
 * content208.json manifest, checks its schema and content id, and sums the package sizes. prepare
 * then walks the packages in order: it either accepts files already installed under a .ready
 * marker, or downloads the package's chunks through VerifiedRanges208.transfer into a .partial
 * file, unpacks it with ContentArchive208.install and writes the marker. Progress goes to Listener
 * as a running byte count out of total, where base holds the bytes of the packages already
 * finished.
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
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentStore208 {
    public interface Listener { void progress(String phase, long bytes, long total); }

    /**
     * root is filesDir/ah-content208/<contentId>, so each content id gets its own folder;
     * downloads holds the .partial package files inside it.
     */
    final Context context; final JSONObject manifest; final File root, downloads;
    final String id; final int chunk; final long total;

    public ContentStore208(Context c) throws IOException, JSONException {
        context=c.getApplicationContext();
        ByteArrayOutputStream o=new ByteArrayOutputStream();
        try(InputStream in=c.getAssets().open("content208.json")){byte[] b=new byte[16384];int r;while((r=in.read(b))!=-1)o.write(b,0,r);}
        manifest=new JSONObject(new String(o.toByteArray(),"UTF-8"));
        if(manifest.getInt("schema")!=208) throw new IOException("Versi data awal tidak sesuai");
        id=manifest.getString("contentId"); if(!id.matches("[a-f0-9]{24}")) throw new IOException("ID data awal tidak valid");
        root=new File(c.getFilesDir(),"ah-content208/"+id); downloads=new File(root,".downloads");
        if(!downloads.isDirectory()&&!downloads.mkdirs()) throw new IOException("Folder data game tidak dapat dibuat");
        chunk=manifest.getInt("chunkBytes"); JSONArray p=manifest.getJSONArray("packages"); long t=0;
        // total sums the compressed bytes of every package, so progress follows download volume
        // rather than expanded size.
        for(int i=0;i<p.length();i++)t+=p.getJSONObject(i).getLong("bytes"); total=t;
    }

    // Writes to a ".pending" file first, then replaces the target with it.
    static void marker(File target, String text) throws IOException { File temp=new File(target.getParentFile(),target.getName()+".pending"); try(FileOutputStream os=new FileOutputStream(temp)){os.write(text.getBytes("UTF-8"));os.getFD().sync();}
        if(target.exists()&&!target.delete()) throw new IOException("Status data lama tidak dapat diganti"); if(!temp.renameTo(target)) throw new IOException("Status data tidak dapat disimpan"); }

    /**
     * Fetches one chunk of exactly length bytes into memory. The attempt number goes into the
     * query string, so each retry requests a distinct URL. Redirects are not followed, any status
     * other than 200 fails, and a Content-Length or Content-Encoding that disagrees with raw bytes
     * of that length also fails.
     */
    static byte[] part(String url,int length,int attempt,VerifiedRanges208.Progress progress) throws IOException {
        HttpURLConnection h=(HttpURLConnection)new URL(url+"?attempt="+attempt).openConnection();
        try{h.setConnectTimeout(20000);h.setReadTimeout(45000);h.setInstanceFollowRedirects(false);h.setRequestProperty("Accept-Encoding","identity");h.setRequestProperty("Cache-Control","no-cache, no-transform");h.setRequestProperty("User-Agent","AnimeHeroes-Content/208");
            if(h.getResponseCode()!=200) throw new IOException("Server belum memberikan potongan data yang sesuai");
            String contentLength=h.getHeaderField("Content-Length"); if(contentLength!=null&&Long.parseLong(contentLength)!=length) throw new IOException("Ukuran potongan data tidak sesuai");
            String encoding=h.getHeaderField("Content-Encoding"); if(encoding!=null&&!encoding.equalsIgnoreCase("identity")) throw new IOException("Pengodean paket berubah");
            // The loop ends at length or at end of stream, and a short read then fails below.
            // Progress is pushed at most once per 200 ms; because last starts at 0, the first read
            // reports at once.
            byte[] b=new byte[length];int got=0;long last=0;try(InputStream in=h.getInputStream()){while(got<length){int r=in.read(b,got,length-got);if(r==-1)break;VerifiedRanges208.cancelled();got+=r;if(System.currentTimeMillis()-last>200){progress.update(got);last=System.currentTimeMillis();}}}
            if(got!=length)throw new IOException("Bagian data belum lengkap");return b;
        }finally{h.disconnect();}
    }

    Map<String,ContentArchive208.Entry> entries(JSONObject p) throws IOException, JSONException {
        Map<String,ContentArchive208.Entry>r=new LinkedHashMap<>();JSONArray f=p.getJSONArray("files");
        // A repeated file name throws, so each name maps to exactly one expected size and hash,
        // kept in manifest order.
        for(int i=0;i<f.length();i++){JSONObject o=f.getJSONObject(i);String n=o.getString("name");if(r.put(n,new ContentArchive208.Entry(n,o.getLong("bytes"),o.getString("sha256")))!=null)throw new IOException("Daftar aset ganda");}
        return r;
    }

    public void prepare(boolean verified, Listener ui) throws IOException, NoSuchAlgorithmException, JSONException {
        // complete.json is removed before any work, so a run that stops partway leaves no
        // completion marker.
        JSONArray p=manifest.getJSONArray("packages"); File complete=new File(root,"complete.json"); if(complete.exists())complete.delete(); long base=0;
        for(int pi=0;pi<p.length();pi++){ VerifiedRanges208.cancelled(); JSONObject pkg=p.getJSONObject(pi); String sha=pkg.getString("sha256"),file=pkg.getString("file"); long bytes=pkg.getLong("bytes");
            // The package file must be named by its 64-hex SHA-256 plus .zip, because that hash
            // also names the .ready-, .stage- and chunk paths.
            if(!file.equals(sha+".zip")||!sha.matches("[a-f0-9]{64}"))throw new IOException("Nama paket tidak valid");
            Map<String,ContentArchive208.Entry> exp=entries(pkg); File ready=new File(root,".ready-"+sha); String phase="Paket "+(pi+1)+" dari "+p.length(); ui.progress("Memeriksa data · "+phase,base,total);
            if(ready.isFile()&&ContentArchive208.valid(root,exp.values(),verified)){base+=bytes; ui.progress("Data tersimpan · "+phase,base,total); continue;} if(ready.exists())ready.delete();
            // Remaining download plus expanded size plus a 64 MB reserve must fit.
            File partial=new File(downloads,file+".partial"); long available=new StatFs(root.getAbsolutePath()).getAvailableBytes();
            // Example: a 100 MB package with 40 MB already in .partial and 150 MB expanded needs
            // 60 + 150 + 64 = 274 MB. With 200 MB free, the message asks for 74 + 1 = 75 MB.
            // Math.max keeps an oversized partial file from lowering the need.
            long need=Math.max(0L,bytes-partial.length())+pkg.getLong("expandedBytes")+67108864L;
            if(available<need) throw new IOException("Ruang internal belum cukup. Kosongkan setidaknya "+((need-available)/1048576L+1L)+" MB lagi, lalu Coba lagi. Data yang sudah utuh tetap tersimpan.");
            JSONArray ch=pkg.getJSONArray("chunks");String[] ids=new String[ch.length()];for(int i=0;i<ids.length;i++)ids[i]=ch.getString(i);
            if(!(manifest.getString("baseUrl")+file).startsWith("https://game2.content.example/client-content/base208/"+id+"/")) throw new IOException("Alamat data awal ditolak");
            String chunkUrl=manifest.getString("baseUrl")+"chunks/"+sha+"/"; long done=base;
            // done is a fixed copy of base for the lambdas. Chunk URLs take the form
            // chunks/<sha>/<index>-<chunk id>.part, and the reported count is done plus the bytes
            // of this package already copied plus the bytes of the current chunk received.
            VerifiedRanges208.Source source=(index,copied,length,attempt)->part(chunkUrl+index+"-"+ids[index]+".part",length,attempt,received->ui.progress("Mengunduh · "+phase,done+copied+received,total));
            VerifiedRanges208.transfer(partial,bytes,chunk,ids,sha,source,copied->ui.progress("Mengunduh · "+phase,done+copied,total)); base+=bytes; ui.progress("Memeriksa dan memasang data · "+phase,base,total);
            // The ready marker is written only after install succeeds, and the partial zip is
            // deleted only after that marker exists.
            ContentArchive208.install(partial,root,new File(root,".stage-"+sha),exp); marker(ready,sha); if(!partial.delete())throw new IOException("Paket sementara tidak dapat dibersihkan");
        }
        // Reached only when every package was either revalidated or freshly installed, since any
        // failure above throws first.
        marker(complete,"{\"contentId\":\""+id+"\",\"resourceRevision\":207}"); ui.progress("Data awal siap",total,total);
    }
}
