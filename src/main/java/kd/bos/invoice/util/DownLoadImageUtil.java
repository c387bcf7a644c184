/*
 * Downloads the images linked from a viewer web page into the working directory and returns the
 * names of the files saved. downLoadImage drives the flow: getHtml fetches the page as text,
 * getImageUrl pulls out the distinct download links, and downloadImgByNet fetches each link.
 * Before fetching, it joins each link onto a base address taken from the page URL by getDomainName
 * and names the file with getImageName.
 */
package kd.bos.invoice.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * --下载图片的基础封装类，这里是去url获取html内容进行判断过来的
 * **/
public class DownLoadImageUtil {
    private static final Log logger = LogFactory.getLog(DownLoadImageUtil.class);

    private static final String ENCODING="UTF-8";
    /**
	 * 定义获取图片地址的正则表达式
	 * **/
	private static final String IMGURL_REG = "href='downloaddata.ashx\"?(.*?)=(\"|>|\\S+)";

	/**
	 * 定义获取图片名称的正则表达式
	 * **/
	private static final String IMAGENAME_REG = "\\d+.Jpeg";
    
	/**
	 * --实现下载图片返回对应到本地的路径或者文件名称
	 * **/
	public static List<String> downLoadImage(String htmlUrl) {
		logger.info("下载图片-start");
		if(StringUtils.isEmpty(htmlUrl)) {
			logger.error("获取道可维斯查看影像的url为空，下载结束");
			return new ArrayList<String>();
		}
		//--通过url获取页面的内容
		String content = getHtml(htmlUrl);
		logger.info("获取影像链接的内容的content :"+content);
		//--尝试获取对应的href信息
		List<String> imgUrl =getImageUrl(content);
	     if(imgUrl==null||imgUrl.size()<=0) {
	    	 logger.error("获取图片地址的imgUrl为空，下载结束");
	    	 return new ArrayList<String>();
	     }
	     logger.info("获取图片地址的imgUrl :"+imgUrl);
	     List<String> filePath=new ArrayList<String>();
		//--通过地址获取图片下载
	     downloadImgByNet(imgUrl,filePath,htmlUrl);
	     logger.info("下载结束-filePath.size :"+filePath.size()+",filePath :"+filePath);
	     return filePath;
	}
	

	/**
	 * 获取页面的html代码，出错时返回已读取的部分
	 * **/
	public static String getHtml(String htmlurl){
        URL url;
        StringBuilder temp = new StringBuilder();
        try {
            url = new URL(htmlurl);
            URLConnection uc = url.openConnection();
            try(Reader instream = new InputStreamReader(uc.getInputStream(), ENCODING)){
            	char[] b = new char[1024];
            	int read;
                while ((read = instream.read(b, 0, b.length)) != -1) {
                	temp.append(b, 0, read);
                }
        	}
        } catch (Exception e) {
        	logger.error("获取html出错："+e.getMessage(), e);
        }
        return temp.toString();
    }
	
	
	
	 /**
     * 利用正则把源码中的图片url地址提取
     * @param htmlContent 待解析的html源码
     * @return 图片url的集合
     */
    public static List<String> getImageUrl(String htmlContent) {
        List<String> imgUrl;
        Matcher matcher;
        try {
        	imgUrl = new ArrayList<String>();
        	matcher = Pattern.compile(IMGURL_REG).matcher(htmlContent);
            while(matcher.find()) {
            	//--返回类似--href='downloaddata.ashx?hash=...
            	if(!imgUrl.contains(matcher.group())) {
            		imgUrl.add(matcher.group());
            	}
            }
            return imgUrl;
        }catch (Exception e) {
        	logger.error("获取带img标签的内容出错："+e.getMessage(), e);
            return null;
        }
    }

    /**
     * 根据图片地址，下载到本地，返回路径以及名称-这个是尝试获取不到就剔除掉了
     * @param imgSrc 图片URL地址
     */
    public static void downloadImgByNet(List<String> imgSrc,List<String> filePath,String htmlUrl) {
    	//--获取道可维斯的配置域名
    	String domainName = getDomainName(htmlUrl);
    	logger.info("domainName :"+domainName);
    	String src;
		String filename;
		 for (Iterator<String> iterator = imgSrc.iterator(); iterator.hasNext();) {
			 src = iterator.next();
			 // Drops the 6-char prefix "href='" and the last character. For example
			 // "href='downloaddata.ashx?id=7.Jpeg'" becomes "downloaddata.ashx?id=7.Jpeg".
			 src = src.substring(6,src.length()-1);
			 filename = getImageName(src);
	    	 
	    	 // Links without a name matching IMAGENAME_REG are skipped and never downloaded.
	    	 if(filename ==null) {
	    		 continue;
	    	 }
	    	 // The name is added before the download so the catch block can remove it as the last
	    	 // element, leaving only successful names in the list.
	    	 filePath.add(filename);
	    	 src = domainName+src;
	                try{
	                    //用这个构造URL对象
	                    URL url = new URL(src);
	                    //然后像这样打开一个连接
	                    URLConnection conn = url.openConnection() ;
	                    //设置请求超时为3s
	                    conn.setConnectTimeout(3000);
	                    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
	                    
	                    byte[] buffer = new byte[1024];
	                    int len = 0;
	                    // getName strips any directory part, so the file lands in the working
	                    // directory; equal names overwrite earlier files.
	                    File file = new File(FilenameUtils.getName(filename));
	                    try (InputStream imageStream = conn.getInputStream()){
	                    	try(FileOutputStream out = new FileOutputStream(file)){
	                    		while ((len = imageStream.read(buffer)) != -1) {
	                    			out.write(buffer, 0, len);
	                    		}
	                    		out.flush();
	                    	}
	                    }
	                } catch (IOException e) {
	                	logger.error("图片下载失败"+e.getMessage(),e);
	                	//移除掉
	                	filePath.remove(filePath.size() - 1);
	                    continue;
	                }
		        logger.info("图片下载成功："+filename);
		  }
    }
   
    /**
     * 获取图片名称
     */
    private static String getImageName(String src) {
    	String filename;
    	// The unescaped dot matches any character and "Jpeg" is case-sensitive. Only the first
    	// match is used, e.g. "id=42.Jpeg" gives "42.Jpeg".
    	Pattern pattern = Pattern.compile(IMAGENAME_REG);
    	Matcher matcher = pattern.matcher(src);
    	if(matcher.find()) {
    		filename = matcher.group();
		}else {
			filename =null;
		}
    	return filename;
    }
    
    /**
     * --获取道可维斯配置的域名
     * **/
    private static String getDomainName(String url) {
    	// The greedy ".*" runs to the last occurrence of the viewer path, and the result keeps its
    	// trailing slash, so links can be appended directly. Only http URLs match.
    	String domainNameReg ="http://.*/X-Smart.WebImageViewer/";
    	Pattern pattern = Pattern.compile(domainNameReg);
      Matcher matcher = pattern.matcher(url);
      if(matcher.find()) {
    	  return matcher.group(0);
      }
      //当找不到的时候给固定的外网地址
      return "http://imageviewer.example/X-Smart.WebImageViewer/";
    }
    
}
