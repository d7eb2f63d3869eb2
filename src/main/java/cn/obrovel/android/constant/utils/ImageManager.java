/*
 * Queries the shared MediaStore for external images and returns the DATA column, each image's file
 * path.
 */
package cn.obrovel.android.constant.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描所有图像
 * 
 */

public class ImageManager {
	
	private ContentResolver cr;
	private List<String> allImagePaths = new ArrayList<String>();
    
    public ImageManager(Context context) {
         // 获得图片ContentProvider
         cr = context.getContentResolver();
    }
    
    /**
     * 
     * @return 返回所有图像的路径
     */
    public List<String> getAllImagePaths() {
       // 从数据库中获得所有支持的图片
       Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
       // Each call builds a new list, so a list returned earlier is not changed.
       allImagePaths = new ArrayList<String>();
       // With no selection or sort order, every external image is returned in the provider's
       // order.
       Cursor c = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null,
              null);
       // 循环遍历
       while (c.moveToNext()) {
           // 获得图片的地址
           String path = c.getString(0);
           allImagePaths.add(path);
       }
       c.close();
       return allImagePaths;
    }
}
