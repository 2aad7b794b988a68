-- Stand-in (stubs/): objetos do sistema de histórico do banco que o HistoricoHelper e o
-- HistoricoRevisaoService usam: a tabela transacao (usuário da transação corrente), a tabela
-- revisao (uma linha por revisão gravada) e o procedimento spHistIniciar (versão 2), aqui um
-- alias do H2 para norlano.stubs.HistoricoProcedimento.iniciar.
create table transacao (
	usuario varchar(100),
	matricula varchar(20)
);
create table revisao (
	id int identity primary key,
	data datetime not null
);
create alias spHistIniciar for "norlano.stubs.HistoricoProcedimento.iniciar";
