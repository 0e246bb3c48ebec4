/*
 * Lists a directory's direct entries and serialises them as XML in pages of at most ten.
 * createFileList() snapshots the name, type, size and modification time of each file or directory.
 * buildFileListXml() is then called repeatedly with the same list, advancing the start index by
 * the count it reports, until it returns 0.
 */
package jp.co.telvezo.oru.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileListHelper {
    
    /**
     * Represents one listing entry. mSize is 0 for directories, and mTime uses the pattern
     * yyyy-MM-dd'T'HH:mm:ss in the default time zone.
     */
    public static class FileListData {
        public String mFileName = "";
        public String mTypeName = "";
        public long mSize = 0;
        public String mTime = "";
        public String cTime = "";
    }
    
    
    /**
     * Returns null for a null or empty path, or when listFiles() returns null, which happens when
     * the path is not a directory or cannot be read. An empty directory yields an empty list.
     * Order follows listFiles(), which does not sort.
     */
    public static ArrayList<FileListData> createFileList(String in_dirPath) {
        if (LOG)Log.d(TAG, "createFileList() path = " + in_dirPath);
        
        if (TextUtils.isEmpty(in_dirPath))return null;
        
        ArrayList<FileListData> fileList = new ArrayList<FileListData>();
        
        File[] files = new File(in_dirPath).listFiles();
        if (files == null)return null;
        for (int i = 0; i < files.length; i++) {
            // Entries that are neither a plain file nor a directory are left out of the list.
            if (files[i].isFile() == true || files[i].isDirectory() == true) {
                FileListData fileData = new FileListData();
                fileData.mFileName = files[i].getName();
                fileData.mSize = (files[i].isDirectory() == true)? 0 : files[i].length();
                fileData.mTypeName = files[i].isFile()? "file" : files[i].isDirectory()? "dir" : "unknown";
                SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                fileData.mTime = dataFormat.format(files[i].lastModified());
                fileData.cTime = "";
                fileList.add(fileData);
            }
        }
        return fileList;
    }
    
    /**
     * Writes one FileList document for up to ten entries starting at in_index into out_xmlString,
     * and puts their number in out_count[0]. Returns 0 when this page reaches the end, 1 when
     * entries remain, and -1 on an XML error, with neither output written. Example with 23
     * entries: index 0 gives 10 and returns 1; index 10 gives 10 and returns 1; index 20 gives 3
     * and returns 0. in_index must lie between 0 and the list size.
     */
    public static int buildFileListXml(String in_dirPath, ArrayList<FileListData> in_fileList, int in_index, StringBuilder out_xmlString, int[] out_count) {
        if (LOG)Log.d(TAG, "buildFileListXml: in_fileList size = " + in_fileList.size() + ", index = " + in_index);
        
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        
        try {
            DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
            Document document = dbuilder.newDocument();
            Element root = document.createElement("FileList");
            root.setAttribute("path", in_dirPath);
            
            int block_file_count;
            // Caps the page at FILE_LIST_NUM; only the last page takes fewer entries.
            if (in_fileList.size() - in_index >= FILE_LIST_NUM) {
                block_file_count = FILE_LIST_NUM;
            } else {
                block_file_count = in_fileList.size() - in_index;
            }
            
            for (int index = in_index; index < in_index + block_file_count; index++) {
                FileListData fileListData = in_fileList.get(index);
                Element child = document.createElement("File");
                child.setAttribute("name", fileListData.mFileName);
                child.setAttribute("type", fileListData.mTypeName);
                child.setAttribute("size", Long.toString(fileListData.mSize));
                child.setAttribute("mtime", fileListData.mTime);
                child.setAttribute("ctime", fileListData.mTime);
                root.appendChild(child);
            }
            document.appendChild(root);
            
            StringWriter sw = new StringWriter();
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
            
            // The XML is appended rather than replacing the builder's content, so the caller must
            // pass an empty builder for each page to get a single document.
            out_xmlString.append(sw.toString());
            out_count[0] = block_file_count;
            
            // Exactly ten remaining entries finish here with 0, so the caller is never sent to
            // request an empty page.
            if (in_fileList.size() - in_index <= FILE_LIST_NUM) {
                if (LOG)Log.d(TAG, "build xml finish");
                return 0;
            } else {
                if (LOG)Log.d(TAG, "build xml continue");
                return 1;
            }
            
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        
        return -1;
    }
    
    
    private static final String TAG = FileListHelper.class.getSimpleName();
    private static final boolean LOG = true;
    
    /**
     * Sets the page size used by buildFileListXml.
     */
    private static final int FILE_LIST_NUM = 10;
    
}
