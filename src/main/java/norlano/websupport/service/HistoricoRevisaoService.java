/*
 * Builds an hourly series of transaction counts from the revisao table for roughly the last four
 * days. It returns an empty list unless history is active with VERSAO_1. A native SQL Server query
 * groups rows by day, as yyyyMMdd text, and by hour, and maps each row into the nested DTO. The
 * method then steps hour by hour from the first returned bucket up to now, reusing queried buckets
 * and inserting zero-filled ones for hours with no rows.
 */
package norlano.websupport.service;

import norlano.websupport.entity.HistoricoHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.stereotype.Service;

@Service
public class HistoricoRevisaoService extends BaseService {

    public List<EstatisticaTransacaoDTO> pesquisarEstatisticaTransacao() {
        if(!HistoricoHelper.isHistoricoAtivo() || HistoricoHelper.getHistoricoVersao() != HistoricoHelper.VERSAO_1) {
            return new ArrayList<>();
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            // Style 112 gives yyyyMMdd, the same pattern sdf parses. COUNT(1) counts the rows in
            // each bucket, and transacoesTotais is the id span within it. For example, 20 rows
            // with ids 100 to 150 give transacoesDML 20 and transacoesTotais 50.
            SQLQuery crit = getSession().createSQLQuery(
                    //  @formatter:off
                    " select   CONVERT(varchar, data, 112)      as dia           "
                    +"  ,DATEPART(hour, data)             as hora                      "
                    +" ,COUNT(1)                         as transacoesDML             "
                    +" ,cast((MAX(id)-MIN(id)) as int)   as transacoesTotais          "
                    +" from     revisao                                             "
                    +" where    data > DATEADD(DAY, -4, CURRENT_TIMESTAMP)          "
                    +" group by CONVERT(varchar, data, 112), DATEPART(hour, data)   "
                    +" order by dia, hora                                           "
                    //  @formatter:on
            );

            // The SQL aliases must match the DTO property names, because the transformer fills
            // each bean through its setters.
            crit.setResultTransformer(new AliasToBeanResultTransformer(EstatisticaTransacaoDTO.class));
            @SuppressWarnings("unchecked")
            List<EstatisticaTransacaoDTO> retorno = crit.list();
            // An empty result has no first bucket to start from, so gap filling is skipped.
            if(retorno.size() == 0) {
                return retorno;
            }

            Map<String, EstatisticaTransacaoDTO> mapDto = new HashMap<>();
            for(EstatisticaTransacaoDTO dto : retorno) {
                mapDto.put(dto.getDia() + "," + dto.getHora(), dto);
            }

            List<EstatisticaTransacaoDTO> lista = new ArrayList<>();

            // The query orders by dia and hora, so this is the earliest bucket and the starting
            // point of the walk.
            EstatisticaTransacaoDTO primeiroDto = retorno.get(0);

            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(primeiroDto.getDia()));
            cal.set(Calendar.HOUR_OF_DAY, primeiroDto.getHora());
            // Zeroing minutes, seconds and milliseconds keeps every step on an exact hour
            // boundary, so the bucket for the current hour is still included by before(agora).
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Date agora = new Date();

            // Preenche com zero as horas sem transações até o momento atual
            while(cal.getTime().before(agora)) {
                String dia = sdf.format(cal.getTime());
                Integer hora = cal.get(Calendar.HOUR_OF_DAY);
                EstatisticaTransacaoDTO dto = mapDto.get(dia + "," + hora);
                if(dto == null) {
                    dto = new EstatisticaTransacaoDTO();
                    dto.setDia(dia);
                    dto.setHora(hora);
                    dto.setTransacoesDML(0);
                    dto.setTransacoesTotais(0);
                }
                lista.add(dto);
                // Calendar rolls the day over, so hour 23 is followed by hour 0 of the next day.
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }

            return lista;

        } catch(ParseException e) {
            // This can only happen if a dia value does not follow yyyyMMdd.
            throw new RuntimeException(e);
        }

    }

    public static class EstatisticaTransacaoDTO {
        private String  dia;
        private Integer hora;
        private Integer transacoesDML;
        private Integer transacoesTotais;

        /**
         * Equality and hash use only dia and hora, and both must be non-null.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + dia.hashCode();
            result = prime * result + hora.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj)
                return true;
            if(obj == null)
                return false;
            if(getClass() != obj.getClass())
                return false;
            EstatisticaTransacaoDTO  other = (EstatisticaTransacaoDTO) obj;
            if(dia.equals(other.dia) && hora.equals(other.hora)) {
                return true;
            }
            return false;

        }

        public String getDia() {
            return dia;
        }

        public Integer getHora() {
            return hora;
        }

        public Integer getTransacoesDML() {
            return transacoesDML;
        }

        public Integer getTransacoesTotais() {
            return transacoesTotais;
        }

        public void setDia(String dia) {
            this.dia = dia;
        }

        public void setHora(Integer hora) {
            this.hora = hora;
        }

        public void setTransacoesDML(Integer transacoesDML) {
            this.transacoesDML = transacoesDML;
        }

        public void setTransacoesTotais(Integer transacoesTotais) {
            this.transacoesTotais = transacoesTotais;
        }

    }
}
