package com.cocos.game;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ContentArchive209 {
    public static final class Entry {
        public final String name, sha;
        public final long bytes;
        public Entry(String n, long b, String s) { name=n; bytes=b; sha=s; }
    }

    // Only whitelisted asset paths are accepted, and they must stay inside the root folder.
    static File child(File root, String name) throws IOException {
        if (!(name.startsWith("assets/resources/") || name.startsWith("assets/content253/images/") || name.equals("assets/content253/documents/text-files.json")) || name.contains("\\") || name.contains("\u0000")) throw new IOException("Jalur aset ditolak");
        File f = new File(root, name);
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("Jalur aset keluar folder game");
        return f;
    }

    public static boolean valid(File root, Collection<Entry> entries, boolean deep) throws Exception {
        for (Entry e : entries) {
            VerifiedRanges209.cancelled();
            File f = child(root, e.name);
            if (!f.isFile() || f.length() != e.bytes) return false;
            if (deep && !VerifiedRanges209.hash(f).equals(e.sha)) return false;
        }
        return true;
    }

    static void clearStage(File target, File root) throws IOException {
        if (!target.getCanonicalPath().startsWith(root.getCanonicalPath()+File.separator+".stage-")) throw new IOException("Folder sementara ditolak");
        remove(target, target.getCanonicalPath());
    }

    static void remove(File f, String root) throws IOException {
        String p=f.getCanonicalPath(); if(!p.equals(root)&&!p.startsWith(root+File.separator)) throw new IOException("Jalur sementara tidak valid");
        if(f.isDirectory()){File[] files=f.listFiles(); if(files==null) throw new IOException("Folder sementara tidak dapat dibaca"); for(File c:files)remove(c,root);} if(f.exists()&&!f.delete())throw new IOException("Data sementara tidak dapat dibersihkan");
    }

    // Extracts into the stage folder, verifying size and SHA-256 of every entry, then moves files into root.
    public static void install(File zip, File root, File stage, Map<String,Entry> expected) throws Exception {
        clearStage(stage,root); if(!stage.mkdirs()) throw new IOException("Folder data sementara tidak dapat dibuat");
        Set<String> seen=new HashSet<>(); byte[] buffer=new byte[262144];
        try(ZipInputStream in=new ZipInputStream(new BufferedInputStream(new FileInputStream(zip),262144))){
            ZipEntry ze; while((ze=in.getNextEntry())!=null){VerifiedRanges209.cancelled();
                Entry e=expected.get(ze.getName()); if(e==null||ze.isDirectory()||!seen.add(e.name)) throw new IOException("Isi paket tidak sesuai daftar aset");
                File out=child(stage,e.name),parent=out.getParentFile(); if(!parent.isDirectory()&&!parent.mkdirs()) throw new IOException("Folder aset tidak dapat dibuat");
                MessageDigest d=MessageDigest.getInstance("SHA-256"); long total=0; try(FileOutputStream os=new FileOutputStream(out)){int r; while((r=in.read(buffer))!=-1){VerifiedRanges209.cancelled();total+=r; if(total>e.bytes) throw new IOException("Aset melebihi ukuran resmi"); d.update(buffer,0,r); os.write(buffer,0,r);} os.getFD().sync();}
                if(total!=e.bytes||!e.sha.equals(VerifiedRanges209.hex(d.digest()))) throw new IOException("Aset gagal diperiksa: "+e.name); in.closeEntry();
            }
        }
        if(seen.size()!=expected.size()) throw new IOException("Isi paket belum lengkap");
        for(Entry e:expected.values()){VerifiedRanges209.cancelled(); File s=child(stage,e.name), d=child(root,e.name); File parent=d.getParentFile(); if(!parent.isDirectory()&&!parent.mkdirs()) throw new IOException("Folder game tidak dapat dibuat"); if(d.exists()&&!d.delete()) throw new IOException("Aset lama tidak dapat diganti"); if(!s.renameTo(d)) throw new IOException("Aset tidak dapat disimpan");}
        clearStage(stage,root);
    }
}
