/*
 * Administration bean that lists the regular files in the directory named by the
 * `app.diretorioLog` setting and sends a chosen one as a download. The list is built on first
 * access and cached in the field for the bean's lifetime, so files created later appear only in a
 * new bean. `ArquivoLogVO` is the row type: equality uses only the absolute path, and sorting puts
 * the newest files first.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.util.DownloadUtil;
import norlano.websupport.web.bean.BaseBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BaseArquivosLogBean extends BaseBean {

  private List<ArquivoLogVO> arquivosLogVO;

  /**
   * Recupera todos os logs existentes no diretório
   */
  public List<ArquivoLogVO> getArquivosLogVO() {

    // Returns the cached list; a new listing of the directory happens only when the field is null.
    if (arquivosLogVO != null)
      return arquivosLogVO;

    arquivosLogVO = new ArrayList<ArquivoLogVO>();

    String logFileStr = configuracao.get("app.diretorioLog");
    File logFile = new File(logFileStr);

    for (File file : logFile.listFiles()) {

      // Subdirectories and other non-file entries are skipped.
      if (file.isFile()) {

        ArquivoLogVO vo = new ArquivoLogVO();
        vo.setEnderecoCompleto(file.getAbsolutePath());
        vo.setNome(file.getName());
        vo.setDataModificacao(new Date(file.lastModified()));
        vo.setTamanhoBytes(file.length());

        arquivosLogVO.add(vo);
      }
    }

    // Uses `ArquivoLogVO.compareTo`, which orders by modification date with the newest first.
    Collections.sort(arquivosLogVO);

    return arquivosLogVO;
  }

  /**
   * Reads the whole file into memory and hands the bytes and file name to
   * `DownloadUtil.forcarDownloadJSF`. For an empty file the buffer has length 0, `read` returns 0,
   * and an empty download is sent.
   */
  public void download(ArquivoLogVO vo) throws IOException {

    File file = new File(vo.getEnderecoCompleto());

    FileInputStream in = new FileInputStream(file);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // buf, sized to the file's length when it is opened, is refilled until the end; the download
    // receives all that was read.
    byte[] buf = new byte[(int) file.length()];
    int count;
    while ((count = in.read(buf)) > 0) {
      out.write(buf, 0, count);
    }
    in.close();
    out.flush();
    out.close();

    DownloadUtil.forcarDownloadJSF(out.toByteArray(), vo.getNome());
  }

  /**
   * VO de arquivos de log
   */
  public static class ArquivoLogVO implements Serializable, Comparable<ArquivoLogVO> {
    /**
     * Each VO holds its own DecimalFormat, which uses the default locale's decimal separator.
     */
    private DecimalFormat df = new DecimalFormat("#0.00");

    private String enderecoCompleto;
    private String nome;
    private Date dataModificacao;
    private long tamanhoBytes;

    public String getEnderecoCompleto() {
      return enderecoCompleto;
    }

    public void setEnderecoCompleto(String enderecoCompleto) {
      this.enderecoCompleto = enderecoCompleto;
    }

    public String getNome() {
      return nome;
    }

    public void setNome(String nome) {
      this.nome = nome;
    }

    public Date getDataModificacao() {
      return dataModificacao;
    }

    public void setDataModificacao(Date dataModificacao) {
      this.dataModificacao = dataModificacao;
    }

    /**
     * Kilobytes with two decimals. Example: 1536 bytes gives 1536/1024 = 1.5, shown as "1.50 KB"
     * with the locale's separator.
     */
    public String getTamanhoFmt() {
      return df.format(getTamanhoBytes() * 1d / 1024d) + " KB";
    }

    public long getTamanhoBytes() {
      return tamanhoBytes;
    }

    public void setTamanhoBytes(long tamanhoBytes) {
      this.tamanhoBytes = tamanhoBytes;
    }

    /**
     * Hash and equality depend only on `enderecoCompleto`, so two VOs for the same path are equal
     * whatever their size or date.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((enderecoCompleto == null) ? 0 : enderecoCompleto.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ArquivoLogVO other = (ArquivoLogVO) obj;
      if (enderecoCompleto == null) {
        if (other.enderecoCompleto != null)
          return false;
      } else if (!enderecoCompleto.equals(other.enderecoCompleto))
        return false;
      return true;
    }

    /**
     * Compares the other date with this one, giving descending order. Example: a 10:00 file sorts
     * before a 09:00 file. Ties, or null dates, fall back to descending path order; when data is
     * missing on either side the result is 0.
     */
    @Override
    public int compareTo(ArquivoLogVO o) {

      int compare = 0;

      if (o != null && o.getDataModificacao() != null && dataModificacao != null)
        compare = o.getDataModificacao().compareTo(dataModificacao);

      if (compare == 0 && o != null && o.getEnderecoCompleto() != null && enderecoCompleto != null)
        compare = o.getEnderecoCompleto().compareTo(enderecoCompleto);

      return compare;
    }
  }
}
