-- Tabelas da biblioteca websupport (fila e agendamentos de batch). As tabelas BATCH_* do
-- Spring Batch vêm do seu próprio jar (org/springframework/batch/core/schema-*.sql).

create table BatchAgendamento (
	id int identity primary key,
	jobName varchar(255) not null,
	jobParams varchar(1000),
	prioridade int,
	expressaoCron varchar(255),
	execucaoImediata bit,
	ativo bit,
	batchExecutor_id int not null
);

create table BatchSolicitacao (
	id int identity primary key,
	batchExecutor_id int not null,
	batchSituacaoSolicitacao_id int not null,
	jobName varchar(255) not null,
	jobParams varchar(1000),
	jobExecutionId bigint,
	prioridade int,
	dataSolicitacao datetime,
	dataProcessamento datetime,
	dataInicioVigencia datetime,
	dataFimVigencia datetime,
	retornoProcessamento varchar(max),
	instanciaAplicacao varchar(255)
);
